/*
 * Shows one prayer from the Firebase Realtime Database and lets the signed-in user share it, pray
 * for it, report it and comment on it; the author can also edit, delete, repost it or mark it
 * answered with a testimony. onCreate reads the prayer id and flags from the launching Intent,
 * records the visit, loads the prayer once and passes it to addContent. addContent fills the
 * screen, wires every action and attaches live listeners for the counters, the comment text, the
 * testimony and five lists of username chips. The dialog methods rebind shared view fields that
 * their TextWatchers read, and onDestroy detaches the long-lived listeners.
 */
package com.fenvidex.sharemyprayer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.flexbox.FlexboxLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.ocpsoft.prettytime.PrettyTime;

/**
 * Activity for a single prayer. The display views are bound once in onCreate, while the dialog
 * EditText and Button fields are reassigned each time a dialog opens.
 */
public class PrayerActivity extends AppCompatActivity {

    /**
     * Dialog inputs. userView and prayerView belong to the edit dialog, userCommentView and
     * commentView to the comment dialog, and testimonyView to the testimony dialog. The
     * TextWatchers read these fields rather than their CharSequence argument, so a dialog must
     * assign them before it attaches a watcher.
     */
    EditText userView, prayerView, userCommentView, testimonyView, commentView;
    /**
     * Chip counter shared by all five list methods. Each refresh that has data sets it to 0, and
     * each username callback increments it before using it as the new chip's view id, so numbering
     * runs through whichever callbacks arrive.
     */
    int id;
    Button amen, share, report, comment;
    Button edit, delete, repray, answered;
    /**
     * OK buttons of the edit, comment and testimony dialogs. The watchers switch each one between
     * enabled at full opacity and disabled at 0.3 alpha.
     */
    Button dialogOKbutton, commentOKbutton, testimonyOKbutton;
    TextView username, prayerText, date;
    RelativeLayout shareLayout, amenLayout, commentLayout, reportLayout, expandedView;
    /**
     * Flexbox containers that hold the username chips for shares, amens, comments, reports and
     * views. The matching labels in the next line are their headings, made visible once a list
     * returns data.
     */
    FlexboxLayout flexboxLayoutShare, flexboxLayoutAmen, flexboxLayoutComment, flexboxLayoutReport, flexboxLayoutView;
    TextView sharedBy, prayedBy, commentedBy, reportedBy, viewedBy;
    /**
     * Counter views, each kept current by a live listener that writes the child count of a query
     * into it.
     */
    TextView comments, numberOfShares, numberOfAmens, numberOfComments, numberOfReports;
    TextView bump, testimony;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * userId is the signed-in user's UID, read once in onCreate and compared with the prayer's
     * author to decide which controls appear. mTestimony holds the TESTIMONY extra as the text
     * "true" or "false"; it chooses both the node the prayer is read from and the answered-prayer
     * layout.
     */
    private String userId, mTestimony;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Queries and listeners of the five chip lists, stored so onDestroy can remove each listener
     * from the query it was added to. They stay null when addContent never runs, for example when
     * the prayer record does not exist.
     */
    Query listViewQuery, listReportQuery, listCommentQuery, listAmenQuery, listShareQuery;
    ValueEventListener listViewListener, listReportListener, listCommentListener;
    ValueEventListener listAmenListener, listShareListener;
    /** The counters', comments' and testimony's listeners, detached together in onDestroy. */
    final Listeners listeners = new Listeners();

    /**
     * Binds the views, records this visit and its view count, then starts an asynchronous read of
     * the prayer. Everything that needs the prayer's content happens later in addContent, inside
     * the read's callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prayer);

        // Bind every view from activity_prayer once; listeners, dialogs and callbacks later use
        // these fields directly instead of looking views up again.
        username = findViewById(R.id.username);
        prayerText = findViewById(R.id.prayerText);
        date = findViewById(R.id.date);
        comments = findViewById(R.id.comments);
        testimony = findViewById(R.id.testimony);
        share = findViewById(R.id.share);
        amen = findViewById(R.id.amen);
        report = findViewById(R.id.report);
        comment = findViewById(R.id.comment);
        edit = findViewById(R.id.edit);
        delete = findViewById(R.id.delete);
        repray = findViewById(R.id.repray);
        answered = findViewById(R.id.answered);

        shareLayout = findViewById(R.id.shareLayout);
        amenLayout = findViewById(R.id.amenLayout);
        commentLayout = findViewById(R.id.commentLayout);
        reportLayout = findViewById(R.id.reportLayout);
        expandedView = findViewById(R.id.expandedView);

        flexboxLayoutShare = findViewById(R.id.shared_by_layout);
        flexboxLayoutAmen = findViewById(R.id.prayed_by_layout);
        flexboxLayoutComment = findViewById(R.id.commented_by_layout);
        flexboxLayoutReport = findViewById(R.id.reported_by_layout);
        flexboxLayoutView = findViewById(R.id.viewed_by_layout);

        numberOfShares = findViewById(R.id.numberOfShares);
        numberOfAmens = findViewById(R.id.numberOfAmens);
        numberOfComments = findViewById(R.id.numberOfComments);
        numberOfReports = findViewById(R.id.numberOfReports);

        bump = findViewById(R.id.bump);
        sharedBy = findViewById(R.id.shared_by);
        prayedBy = findViewById(R.id.prayed_by);
        commentedBy = findViewById(R.id.commented_by);
        reportedBy = findViewById(R.id.reported_by);
        viewedBy = findViewById(R.id.viewed_by);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Kept for the author checks in addContent and for the username lookup in addComment.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        Intent i = getIntent();

        // PRAYER_ID keys every database path used below. TESTIMONY selects the source node.
        // USERNAME and USER_ID are the author's details, passed on to the profile screen.
        final String prayer_id = i.getStringExtra("PRAYER_ID");
        mTestimony = i.getStringExtra("TESTIMONY");
        final String mUsername = i.getStringExtra("USERNAME");
        final String mUserId = i.getStringExtra("USER_ID");
        // Tapping the author's name logs an analytics select_content event and opens
        // ShowProfileActivity with the Intent's author id and name. Because those come from the
        // Intent, this works before the prayer record has loaded.
        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                intent.putExtra("USER_ID", mUserId);
                intent.putExtra("USERNAME", mUsername);
                v.getContext().startActivity(intent);
            }
        });
        // Records this user's visit under all_taps/<prayer>/<uid>. Keying by UID keeps one entry
        // per viewer, and each later visit overwrites it with a fresh timestamp. listView later
        // reads these entries as the "viewed by" chips.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            final DatabaseReference mDatabase1 = FirebaseDatabase.getInstance().getReference("all_taps/" + prayer_id);
            String userIdUnique = FirebaseAuth.getInstance().getCurrentUser().getUid();
            Map<String, String> timestamp = ServerValue.TIMESTAMP;
            // ServerValue.TIMESTAMP is a placeholder that the database replaces with the server's
            // time in milliseconds when the write is applied.
            final Shares shares = new Shares(userIdUnique, prayer_id, timestamp);
            mDatabase1.child(userIdUnique).setValue(shares);
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // increment the view counter of this prayer
            final DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("count_taps/" + prayer_id);
            // A single read followed by a write. A missing counter starts at 1; otherwise the
            // stored long is increased by one. This happens on every opening, including repeat
            // visits by the same user. Example: stored 41 leads to a write of 42; no node leads to
            // a write of 1.
            mDatabase2.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Log.i("snapex:", dataSnapshot.getValue() + "");
                        // The database hands whole numbers back as Long, so this cast works for a
                        // counter that was written through setValue.
                        long value = (long) dataSnapshot.getValue();
                        value = value + 1;
                        mDatabase2.setValue(value);
                    } else {
                        Log.i("snapno:", dataSnapshot.getValue() + "");
                        mDatabase2.setValue(1);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // Any TESTIMONY value other than "false" makes the prayer load from prayers_answered,
        // which is where addTestimony moves answered prayers.
        String table = "prayers/";
        if (mTestimony.equals("false")) table = "prayers/"; else table = "prayers_answered/";
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Reads the prayer once. If the node no longer exists, because it was deleted or
            // moved, addContent is never called and the screen keeps its layout defaults.
            FirebaseDatabase.getInstance().getReference(table + prayer_id).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        Prayers prayer = dataSnapshot.getValue(Prayers.class);
                        addContent(prayer);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }

    }
    /**
     * Fills the screen from the loaded prayer and wires every action. Counter, comment and
     * testimony listeners are registered through listeners, and the five chip lists start at the
     * end. Author-only controls depend on userId equalling prayer.getUserId(). The answered-prayer
     * block near the end hides or rewires controls set up earlier, so it has to stay after them.
     */
    public void addContent(final Prayers prayer) {
        prayerText.setText(prayer.getPrayer());
        username.setText(prayer.getUsername());
        // Restore full opacity first, because the answered branch below dims this button to 96 of
        // 255.
        amen.getBackground().setAlpha(255);

        // The timestamp is stored as epoch milliseconds. toString followed by parseLong turns the
        // Object field into a Date, and PrettyTime renders it as relative text such as "3 days
        // ago".
        String prayerDate = prayer.getTimestamp().toString();
        PrettyTime p = new PrettyTime();
        Date prayerDateLong = new Date(Long.parseLong(prayerDate));
        final String human_date = p.format(prayerDateLong);
        // Placeholder count, shown until the count_taps listener below reports the real value.
        date.setText("Posted " + human_date + ", 0 views.");

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("count_taps").child(prayer.getUniqueId());
            // Live view counter. The singular "view" is used only when the value is exactly 1.
            // Example: 1 gives "Posted 3 days ago, 1 view."; 7 gives "Posted 3 days ago, 7
            // views.". If the node is missing, the placeholder stays.
            listeners.add(mDatabase2, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        long value = dataSnapshot.getValue(long.class);
                        if (value == 1) {
                            date.setText("Posted " + human_date + ", " + String.valueOf(value) + " view.");
                        } else {
                            date.setText("Posted " + human_date + ", " + String.valueOf(value) + " views.");
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        expandedView.setSelected(true);

        shareLayout.setVisibility(View.VISIBLE);
        // Share count is the number of prayers_shared_new entries for this prayer. Those entries
        // are keyed userId_prayerId, so this counts distinct sharers, not share taps.
        Query query = FirebaseDatabase.getInstance().getReference("prayers_shared_new").orderByChild("prayerId").equalTo(prayer.getUniqueId());
        listeners.add(query, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int shareCount = (int) dataSnapshot.getChildrenCount();
                numberOfShares.setText(String.valueOf(shareCount));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Opens the system share chooser, then records the share twice: a new shares_new entry for
        // every tap, and one prayers_shared_new entry per user and prayer, written only if it is
        // absent so the first share's timestamp is kept. The author is notified when someone else
        // shares. The analytics event and toast follow whether or not a user is signed in.
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String share_subject = "Prayer by " + prayer.getUsername();
                // The shared text is the prayer followed by a blank line and the app's link line.
                // The subject carries the author's display name.
                String share_text = prayer.getPrayer() + "\n\nShare My Prayer: app.example/prayer";
                share(share_subject, share_text);
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("shares_new");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String uniqueId = prayer.getUniqueId();
                    Map<String, String> timestamp = ServerValue.TIMESTAMP;
                    // push().getKey() generates a new unique key on the device, so each tap adds a
                    // separate record instead of replacing one.
                    String key = mDatabase2.push().getKey();
                    final Shares shares = new Shares(userId, uniqueId, timestamp);
                    mDatabase2.child(key).setValue(shares);
                    final DatabaseReference mDatabase3 = FirebaseDatabase.getInstance().getReference("prayers_shared_new").child(userId + "_" + uniqueId);
                    // Checks for an existing entry first so that a repeat share does not overwrite
                    // it. The share chip list and count therefore keep one entry per user.
                    mDatabase3.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()) {
                                mDatabase3.setValue(shares);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    //send a notification to the user who posted the prayer
                    final String toUserId = prayer.getUserId();
                    // No notification is sent when users share their own prayer.
                    if (!userId.equals(toUserId)) {
                        String table = "users";
                        // Looks up the author's users record by userId. If several match, the
                        // token of the last one iterated wins. With no match the token stays empty
                        // and nothing is sent.
                        Query query = FirebaseDatabase.getInstance().getReference(table).orderByChild("userId").equalTo(toUserId);
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                                Users user = new Users();
                                String title = "Your prayer has been shared!";
                                String message = "Someone just shared your prayer. Tap to view your profile and prayers.";
                                String token = "";
                                while (dataIterator.hasNext()) {
                                    user = dataIterator.next().getValue(Users.class);
                                    token = user.getFcmToken();
                                }
                                //only send the notification if user has fcm token (notifications are enabled)
                                if (!token.equals("")) {
                                    MyViewHolder.sendNotificationToUser(token, message, title, uniqueId, userId);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "SharingPrayerExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SharingPrayerExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                // Shown right away, before the writes above are confirmed. The default toast
                // view's first child is cast to TextView and set to 18sp; every toast in this
                // class enlarges its text the same way.
                Toast toast = Toast.makeText(getApplicationContext(), "Thank You for sharing this prayer!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView description = (TextView) group.getChildAt(0);
                description.setTextSize(18);
                toast.show();
            }
        });

        amenLayout.setVisibility(View.VISIBLE);
        // Amen count is the number of prayers_prayed_new entries for this prayer. Those are keyed
        // userId_prayerId, so it counts distinct users, not taps.
        Query query2 = FirebaseDatabase.getInstance().getReference("prayers_prayed_new").orderByChild("prayerId").equalTo(prayer.getUniqueId());
        listeners.add(query2, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int amenCount = (int) dataSnapshot.getChildrenCount();
                numberOfAmens.setText(String.valueOf(amenCount));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Each tap adds an amens_new record under a fresh key and overwrites the user's
        // prayers_prayed_new entry. Repeated taps therefore refresh that entry's timestamp without
        // adding a second chip or raising the count. The author is notified on every tap made by
        // another user.
        amen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("amens_new");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String uniqueId = prayer.getUniqueId();
                    Map<String, String> timestamp = ServerValue.TIMESTAMP;
                    String key = mDatabase2.push().getKey();
                    Amens amens = new Amens(userId, uniqueId, timestamp);
                    mDatabase2.child(key).setValue(amens);
                    // mDatabase2 is reused for the per-user node. The userId_prayerId key has the
                    // same form used by the share, comment and report lists, which is what limits
                    // each user to one entry.
                    mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers_prayed_new").child(userId + "_" + uniqueId);
                    mDatabase2.setValue(amens);
                    //send a notification to the user who posted the prayer
                    final String toUserId = prayer.getUserId();
                    // Self-amens send no notification; otherwise the lookup below works as in the
                    // share handler, and the last matching user's token is used.
                    if (!userId.equals(toUserId)) {
                        String table = "users";
                        Query query = FirebaseDatabase.getInstance().getReference(table).orderByChild("userId").equalTo(toUserId);
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                                Users user = new Users();
                                String title = "Someone just prayed!";
                                String message = "Someone just read your prayer request and prayed. Tap to view your profile and prayers.";
                                String token = "";
                                while (dataIterator.hasNext()) {
                                    user = dataIterator.next().getValue(Users.class);
                                    token = user.getFcmToken();
                                }
                                //only send the notification if user has fcm token (notifications are enabled)
                                if (!token.equals("")) {
                                    MyViewHolder.sendNotificationToUser(token, message, title, uniqueId, userId);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AmenPrayerExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AmenPrayerExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Toast toast = Toast.makeText(getApplicationContext(), "Thank You for praying!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView description = (TextView) group.getChildAt(0);
                description.setTextSize(18);
                toast.show();
            }
        });

        // Reporting is offered only to users who did not write the prayer, so the report count and
        // button stay hidden for the author.
        if (!userId.equals(prayer.getUserId())) {
            reportLayout.setVisibility(View.VISIBLE);
            // Counts reports_unique entries for this prayer. Each reporter has one entry keyed
            // userId_prayerId, so this counts distinct reporters.
            Query query3 = FirebaseDatabase.getInstance().getReference("reports_unique").orderByChild("prayerId").equalTo(prayer.getUniqueId());
            listeners.add(query3, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int reportCount = (int) dataSnapshot.getChildrenCount();
                    numberOfReports.setText(String.valueOf(reportCount));
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
            // Builds a new reason field on each tap and shows it in a confirmation dialog. The
            // negative button has a null listener, so cancelling just closes the dialog.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Limited to 120 characters shown over exactly three lines, top-left aligned,
                    // so a long reason scrolls vertically instead of widening the dialog.
                    final EditText input = new EditText(getApplicationContext());
                    input.setPadding(40, 20, 40, 10);
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setSingleLine(false);
                    input.setLines(3);
                    input.setMaxLines(3);
                    input.setGravity(Gravity.START | Gravity.TOP);
                    input.setLayoutParams(lp);
                    input.setHorizontalScrollBarEnabled(false);

                    new AlertDialog.Builder(v.getContext())
                            .setMessage("If you would like to report this prayer as inappropriate, please write the reason below and then tap the OK button.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setView(input)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                // An empty reason is accepted. Every submission adds a reports_new
                                // record under a new key and writes reports_unique keyed
                                // userId_prayerId, where a repeat report by the same user replaces
                                // the earlier one.
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("reports_new");
                                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                        String uniqueId = prayer.getUniqueId();
                                        String reason = input.getText().toString();
                                        Map<String, String> timestamp = ServerValue.TIMESTAMP;
                                        String key = mDatabase2.push().getKey();
                                        final Reports reports = new Reports(userId, uniqueId, reason, timestamp);
                                        mDatabase2.child(key).setValue(reports);
                                        mDatabase2 = FirebaseDatabase.getInstance().getReference("reports_unique").child(userId + "_" + uniqueId);
                                        mDatabase2.setValue(reports);
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ReportPrayerExtended");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ReportPrayerExtended");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    Toast toast = Toast.makeText(getApplicationContext(), "Thank You!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView description = (TextView) group.getChildAt(0);
                                    description.setTextSize(18);
                                    toast.show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }
        // Counts every comment on this prayer, not distinct commenters, because comments are
        // pushed under unique keys.
        commentLayout.setVisibility(View.VISIBLE);
        Query query4 = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(prayer.getUniqueId());
        listeners.add(query4, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int commentCount = (int) dataSnapshot.getChildrenCount();
                numberOfComments.setText(String.valueOf(commentCount));
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Starts the live comment text. The button and the comment text both open the same comment
        // dialog.
        listComments(prayer.getUniqueId());
        comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment(prayer.getUniqueId(), prayer);
            }
        });
        comments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addComment(prayer.getUniqueId(), prayer);
            }
        });

        // Edit is wired only for the author. The answered branch below hides it again when the
        // prayer has a testimony.
        if (userId.equals(prayer.getUserId())) {
            edit.setVisibility(View.VISIBLE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPrayer(prayer.getUniqueId(), prayer.getUsername(), prayer.getPrayer(), prayer);
                }
            });
        }
        if (userId.equals(prayer.getUserId())) {
            // Delete stays available to the author for open and answered prayers alike.
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming removes the prayer from both prayers and prayers_answered, so the
                    // same action works before and after the prayer is answered. It then reads
                    // each related node once and removes every record whose prayerId matches.
                    new AlertDialog.Builder(v.getContext())
                            .setMessage("If you would like to remove this prayer, please tap the OK button below.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        final DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers");
                                        String uniqueId = prayer.getUniqueId();
                                        mDatabase2.child(uniqueId).removeValue();
                                        FirebaseDatabase.getInstance().getReference("prayers_answered").child(uniqueId).removeValue();
                                        // Each cleanup query runs on its own and removes its
                                        // matching children one by one. No query depends on
                                        // another, so the order in which they finish does not
                                        // matter.
                                        Query query = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        // Both the amens and amens_new nodes are cleared for this
                                        // prayer id; shares, shares_new and both testimony nodes
                                        // follow the same pattern.
                                        query = FirebaseDatabase.getInstance().getReference("amens").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("amens_new").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("shares").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("shares_new").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("testimonies").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("testimonies_new").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                    }
                                    // The analytics event and toast fire as soon as the removals
                                    // have been issued, without waiting for them to complete.
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "DeletePrayerExtended");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DeletePrayerExtended");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    Toast toast = Toast.makeText(getApplicationContext(), "Your Prayer has been deleted!!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView description = (TextView) group.getChildAt(0);
                                    description.setTextSize(18);
                                    toast.show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }

        // reposting is offered once the prayer is older than two days
        String prayerDate2 = prayer.getTimestamp().toString();
        // 172800000 ms is 48 × 60 × 60 × 1000, which is two days. Example: a prayer posted at
        // 1,000,000,000,000 becomes eligible once the clock passes 1,000,172,800,000.
        long prayerDateLong2 = Long.parseLong(prayerDate2) + 172800000;
        // Evaluated once when the content loads, so the button does not appear while the screen
        // stays open past the two-day mark.
        if (userId.equals(prayer.getUserId()) && prayerDateLong2 < System.currentTimeMillis()) {
            repray.setVisibility(View.VISIBLE);
            repray.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After confirmation the prayer is written again as a brand-new record and the
                    // old record is removed together with its comments, amens and shares.
                    new AlertDialog.Builder(v.getContext())
                            .setMessage("If you would like to post this prayer again, please tap the OK button below. Old data will be removed and it will be posted as a completely new prayer request.")
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The new record gets a fresh server timestamp. Its name and
                                    // text are taken from the on-screen TextViews, which show what
                                    // addContent loaded.
                                    Map<String, String> timestamp = ServerValue.TIMESTAMP;
                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        final DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers");
                                        String username = PrayerActivity.this.username.getText().toString();
                                        String prayer_text = prayerText.getText().toString();
                                        String uniqueId = prayer.getUniqueId();
                                        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                        String key = mDatabase2.push().getKey();
                                        // The pushed key is stored as the prayer's uniqueId as
                                        // well, so the node key and the id inside the record
                                        // match.
                                        final Prayers prayers = new Prayers(userId, username, prayer_text, key, timestamp);
                                        mDatabase2.child(key).setValue(prayers);
                                        // The old prayer is removed after the new one is written.
                                        // The cleanup queries below use the old id, so the new
                                        // prayer starts with no comments, amens or shares.
                                        mDatabase2.child(uniqueId).removeValue();
                                        Query query = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("amens").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });

                                        query = FirebaseDatabase.getInstance().getReference("amens_new").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("shares").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                        query = FirebaseDatabase.getInstance().getReference("shares_new").orderByChild("prayerId").equalTo(uniqueId);
                                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                                    postSnapshot.getRef().removeValue();
                                                }
                                            }

                                            @Override
                                            public void onCancelled(DatabaseError databaseError) {

                                            }
                                        });
                                    }
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ReprayPrayerExtended");
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ReprayPrayerExtended");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                    Toast toast = Toast.makeText(getApplicationContext(), "Your Prayer has been posted again!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    ViewGroup group = (ViewGroup) toast.getView();
                                    TextView description = (TextView) group.getChildAt(0);
                                    description.setTextSize(18);
                                    toast.show();
                                }
                            })
                            .setNegativeButton(android.R.string.no, null).show();
                }
            });
        }
        if (userId.equals(prayer.getUserId())) {
            // Marking a prayer answered is offered only to its author and opens the testimony
            // dialog.
            answered.setVisibility(View.VISIBLE);
            answered.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTestimony(prayer);
                }
            });
        }
        // The full text is shown here, with no line limit.
        prayerText.setMaxLines(Integer.MAX_VALUE);
        comments.setVisibility(View.VISIBLE);
        bump.setVisibility(View.VISIBLE);
        // Answered prayers: amen is dimmed and its click only explains that the prayer is
        // answered. Report, edit, repost and answered are hidden and unwired. The testimony text
        // is shown. Share, comment and delete remain.
        if (mTestimony.equals("true")) {
            // 96 of 255 is about 38 % opacity.
            amen.getBackground().setAlpha(96);
            amen.setOnClickListener(null);
            amen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AmenPrayerInactiveExtended");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AmenPrayerInactiveExtended");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    Toast toast = Toast.makeText(getApplicationContext(), "This prayer has been answered!", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    ViewGroup group = (ViewGroup) toast.getView();
                    TextView description = (TextView) group.getChildAt(0);
                    description.setTextSize(18);
                    toast.show();
                }
            });
            reportLayout.setVisibility(View.GONE);
            report.setOnClickListener(null);
            edit.setVisibility(View.GONE);
            edit.setOnClickListener(null);
            repray.setVisibility(View.GONE);
            repray.setOnClickListener(null);
            answered.setVisibility(View.GONE);
            answered.setOnClickListener(null);

            testimony.setVisibility(View.VISIBLE);
            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                String uniqueId = prayer.getUniqueId();
                // addTestimony stores the testimony under testimonies_new/<prayerId>, so usually
                // one record matches. limitToLast(1) keeps a single record if more exist, and its
                // text fills the testimony view.
                Query query5 = FirebaseDatabase.getInstance().getReference("testimonies_new").orderByChild("prayerId").equalTo(uniqueId).limitToLast(1);
                listeners.add(query5, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                            Testimony testimonyItem = postSnapshot.getValue(Testimony.class);
                            String testimonyItemText = testimonyItem.getTestimony();
                            testimony.setText("Testimony by " + prayer.getUsername() + ":\n\n" + testimonyItemText);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
            }
        }

        // The chip lists start last. Each stores its query and listener in fields so onDestroy can
        // remove them.
        listShare(prayer.getUniqueId());
        listAmen(prayer.getUniqueId());
        listComment(prayer.getUniqueId());
        listReport(prayer.getUniqueId());
        listView(prayer.getUniqueId());

    }
    /**
     * Builds a plain-text ACTION_SEND intent and wraps it in a chooser, so the user picks the
     * target app on each share.
     */
    public void share(String share_subject, String share_text) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, share_subject);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, share_text);
        startActivity(Intent.createChooser(sharingIntent, "Share via"));
    }
    /**
     * Live text of up to the last 100 comments on this prayer, ordered by key among the matches.
     * Names are bold and the newest comment is on top. The view's click opens the comment dialog.
     */
    public void listComments(String prayerId) {
        Query query = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(prayerId).limitToLast(100);
        listeners.add(query, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                SpannableStringBuilder current_comments = new SpannableStringBuilder();
                Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                Comments mComment;
                int i = 0;
                // newest comments end up on top
                while (dataIterator.hasNext()) {
                    // Each comment is built as "name: text" plus a blank line, and the text
                    // gathered so far is appended after it, so later children come first. Example:
                    // children A, B, C give "C…\n\nB…\n\nA…\n\n".
                    DataSnapshot next = dataIterator.next();
                    mComment = next.getValue(Comments.class);
                    SpannableStringBuilder comment = new SpannableStringBuilder();
                    int spanStart = comment.length();
                    comment.append(mComment.getUsername()+": ");
                    // Only the "name: " prefix is bold. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
                    // appended after the span from taking on the bold style.
                    comment.setSpan(new StyleSpan(Typeface.BOLD), spanStart, comment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    comment.append(mComment.getComment());
                    comment.append("\n\n");
                    comment.append(current_comments);
                    current_comments = comment;
                    i++;
                }
                // When the query returns no comments, the view is left as it was.
                if (i > 0) {
                    SpannableStringBuilder comments = new SpannableStringBuilder();
                    int spanStart = comments.length();
                    comments.append("Comments:\n\n");
                    comments.setSpan(new StyleSpan(Typeface.BOLD), spanStart, comments.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    comments.append(current_comments);
                    int commentEnd = comments.length();
                    // Removes the last two characters, which are the trailing blank line after the
                    // oldest comment. The footer appended next then begins exactly one blank line
                    // below that comment.
                    comments.delete(commentEnd - 2, commentEnd);
                    int spanStart2 = comments.length();
                    // The bold "Add a comment" footer is part of the same TextView whose click
                    // opens the comment dialog.
                    comments.append("\n\nAdd a comment");
                    comments.setSpan(new StyleSpan(Typeface.BOLD), spanStart2, comments.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    current_comments = comments;
                    PrayerActivity.this.comments.setText(current_comments);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }
    /**
     * Live chips of up to 20 users who shared this prayer. Each refresh clears the chips, then
     * looks up each sharer's name and adds the chips as the lookups return.
     */
    public void listShare(final String prayerId) {

        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("prayers_shared_new");
        // keepSynced(true) keeps the whole prayers_shared_new node cached on the device and
        // synchronised, which lets this query and the share counter answer from the local copy.
        mDatabase.keepSynced(true);
        // All matches share the same prayerId, so they are ordered by key. limitToLast(20) keeps
        // the last 20 of those keys.
        listShareQuery = mDatabase.orderByChild("prayerId").equalTo(prayerId).limitToLast(20);
        listShareListener = listShareQuery.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // An empty result leaves the earlier chips and labels untouched.
                if (dataSnapshot.exists()) {
                    Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                    id = 0;
                    // Name lookups of an earlier refresh find another marker and add no chips.
                    final Object refresh = new Object();
                    // The layout is tagged with this refresh's marker before it is cleared. Each
                    // lookup callback compares the tag by identity and returns early if a newer
                    // refresh has replaced it, so chips from an older snapshot are not added on
                    // top of newer ones.
                    flexboxLayoutShare.setTag(refresh);
                    if (flexboxLayoutShare.getChildCount() > 0) {
                        flexboxLayoutShare.removeAllViews();
                        flexboxLayoutShare.invalidate();
                    }
                    Log.i("STARTVIEWS", "hej");
                    while (dataIterator.hasNext()) {
                        Shares mShare = dataIterator.next().getValue(Shares.class);
                        Log.i("STARTVIEWS", mShare.getPrayerId());
                        final String userId = mShare.getUserId();
                        // One single-value lookup per entry in usernames/<uid>. Chips appear in
                        // the order these callbacks arrive, which need not match the query order.
                        DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames").child(userId);
                        mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (flexboxLayoutShare.getTag() != refresh) return;
                                // The id is incremented only for callbacks that pass the marker
                                // check, so stale callbacks use no numbers.
                                id++;
                                // With a usernames record the chip shows that name and opens that
                                // user's profile. Without one it shows "Anonymous" and a toast,
                                // because there is no profile to open.
                                if (dataSnapshot.exists()) {
                                    Usernames usernames = dataSnapshot.getValue(Usernames.class);
                                    final TextView view = new TextView(getApplicationContext());
                                    view.setId(id);
                                    view.setText(usernames.getUsername());
                                    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    // 4dp of right and bottom margin, converted with dpToPx,
                                    // separates chips within and between flex rows.
                                    layoutParams
                                            .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                    view.setLayoutParams(layoutParams);
                                    view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                    // The text appearance is applied before size and colour, and
                                    // those two calls then override its values to 15sp black.
                                    view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    view.setTextColor(Color.parseColor("#000000"));
                                    view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));

                                    flexboxLayoutShare.addView(view);
                                    final String username = usernames.getUsername();
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedShare");
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedShare");
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                                            intent.putExtra("USER_ID", userId);
                                            intent.putExtra("USERNAME", username);
                                            // The chip was created with the application context,
                                            // so v.getContext() is not an Activity. Starting an
                                            // activity from a non-activity context needs
                                            // FLAG_ACTIVITY_NEW_TASK.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            v.getContext().startActivity(intent);
                                        }
                                    });
                                } else {
                                    final TextView view = new TextView(getApplicationContext());
                                    view.setId(id);
                                    view.setText("Anonymous");
                                    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                    layoutParams
                                            .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                    view.setLayoutParams(layoutParams);
                                    view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                    view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);
                                    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                    view.setTextColor(Color.parseColor("#000000"));
                                    view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                    flexboxLayoutShare.addView(view);
                                    view.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedShare");
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedShare");
                                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                            Toast toast = Toast.makeText(v.getContext(), "This user has no profile!", Toast.LENGTH_SHORT);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            ViewGroup group = (ViewGroup) toast.getView();
                                            TextView description = (TextView) group.getChildAt(0);
                                            description.setTextSize(18);
                                            toast.show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                    // The heading and container become visible as soon as the lookups are issued,
                    // before any chip has arrived.
                    sharedBy.setVisibility(View.VISIBLE);
                    flexboxLayoutShare.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }
    /**
     * Same chip pattern as listShare, for up to 20 entries of prayers_prayed_new. The amen handler
     * writes one such entry per user, so each user who prayed appears at most once.
     */
    public void listAmen(final String prayerId) {
        listAmenQuery = FirebaseDatabase.getInstance().getReference("prayers_prayed_new").orderByChild("prayerId").equalTo(prayerId);
        listAmenQuery = listAmenQuery.limitToLast(20);
        listAmenListener = listAmenQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // With no amen entries nothing is cleared and the label stays in whatever
                        // state it had.
                        if (dataSnapshot.exists()) {
                            Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                            id = 0;
                            // Name lookups of an earlier refresh find another marker and add no chips.
                            final Object refresh = new Object();
                            // The marker tag drops lookups from an earlier amen refresh, as in
                            // listShare.
                            flexboxLayoutAmen.setTag(refresh);
                            if (flexboxLayoutAmen.getChildCount() > 0) {
                                flexboxLayoutAmen.removeAllViews();
                                flexboxLayoutAmen.invalidate();
                            }
                            while (dataIterator.hasNext()) {
                                Amens mAmens = dataIterator.next().getValue(Amens.class);
                                final String userId = mAmens.getUserId();
                                // Each amen entry's userId is resolved through usernames/<uid>; an
                                // empty username record falls through to the "Anonymous" chip.
                                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames").child(userId);
                                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (flexboxLayoutAmen.getTag() != refresh) return;
                                        id++;
                                        if (dataSnapshot.exists()) {
                                            Usernames usernames = dataSnapshot.getValue(Usernames.class);
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText(usernames.getUsername());
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutAmen.addView(view);
                                            final String username = usernames.getUsername();
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedAmen");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedAmen");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                                                    intent.putExtra("USER_ID", userId);
                                                    intent.putExtra("USERNAME", username);
                                                    // Required because the chip's context is the
                                                    // application context.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    v.getContext().startActivity(intent);
                                                }
                                            });
                                        } else {
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText("Anonymous");
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutAmen.addView(view);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedAmen");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedAmen");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Toast toast = Toast.makeText(v.getContext(), "This user has no profile!", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    ViewGroup group = (ViewGroup) toast.getView();
                                                    TextView description = (TextView) group.getChildAt(0);
                                                    description.setTextSize(18);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                            // Shown right after the lookups are issued.
                            prayedBy.setVisibility(View.VISIBLE);
                            flexboxLayoutAmen.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    /**
     * Same chip pattern for up to 20 entries of prayers_commented_new. addComment writes one entry
     * per commenter and prayer, so each commenter appears once however many comments they post.
     * Records are read as Comments, but only userId is used.
     */
    public void listComment(final String prayerId) {
        listCommentQuery = FirebaseDatabase.getInstance().getReference("prayers_commented_new").orderByChild("prayerId").equalTo(prayerId);
        listCommentQuery = listCommentQuery.limitToLast(20);
        listCommentListener = listCommentQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                            id = 0;
                            // Name lookups of an earlier refresh find another marker and add no chips.
                            final Object refresh = new Object();
                            // The marker tag drops lookups from an earlier comment refresh, as in
                            // listShare.
                            flexboxLayoutComment.setTag(refresh);
                            if (flexboxLayoutComment.getChildCount() > 0) {
                                flexboxLayoutComment.removeAllViews();
                                flexboxLayoutComment.invalidate();
                            }
                            while (dataIterator.hasNext()) {
                                Comments mComments = dataIterator.next().getValue(Comments.class);
                                final String userId = mComments.getUserId();
                                // The name shown comes from usernames, which addComment and
                                // editPrayer overwrite, so a chip reflects the user's latest name.
                                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames").child(userId);
                                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        if (flexboxLayoutComment.getTag() != refresh) return;
                                        id++;
                                        if (dataSnapshot.exists()) {
                                            Usernames usernames = dataSnapshot.getValue(Usernames.class);
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText(usernames.getUsername());
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutComment.addView(view);
                                            final String username = usernames.getUsername();
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedComment");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedComment");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                                                    intent.putExtra("USER_ID", userId);
                                                    intent.putExtra("USERNAME", username);
                                                    // Required because the chip's context is the
                                                    // application context.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    v.getContext().startActivity(intent);
                                                }
                                            });
                                        } else {
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText("Anonymous");
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutComment.addView(view);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedComment");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedComment");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Toast toast = Toast.makeText(v.getContext(), "This user has no profile!", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    ViewGroup group = (ViewGroup) toast.getView();
                                                    TextView description = (TextView) group.getChildAt(0);
                                                    description.setTextSize(18);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                            // Shown right after the lookups are issued.
                            commentedBy.setVisibility(View.VISIBLE);
                            flexboxLayoutComment.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    /**
     * Same chip pattern for up to 20 entries of reports_unique, one per reporter. Records are read
     * as Shares because only userId is used for the chip.
     */
    public void listReport(final String prayerId) {
        listReportQuery = FirebaseDatabase.getInstance().getReference("reports_unique").orderByChild("prayerId").equalTo(prayerId);
        listReportQuery = listReportQuery.limitToLast(20);
        listReportListener = listReportQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                            id = 0;
                            // Name lookups of an earlier refresh find another marker and add no chips.
                            final Object refresh = new Object();
                            // The marker tag drops lookups from an earlier report refresh, as in
                            // listShare.
                            flexboxLayoutReport.setTag(refresh);
                            if (flexboxLayoutReport.getChildCount() > 0) {
                                flexboxLayoutReport.removeAllViews();
                                flexboxLayoutReport.invalidate();
                            }
                            while (dataIterator.hasNext()) {
                                Shares mShare = dataIterator.next().getValue(Shares.class);
                                final String userId = mShare.getUserId();
                                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames").child(userId);
                                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Returns early when a newer report refresh has retagged
                                        // the layout.
                                        if (flexboxLayoutReport.getTag() != refresh) return;
                                        id++;
                                        if (dataSnapshot.exists()) {
                                            Usernames usernames = dataSnapshot.getValue(Usernames.class);
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText(usernames.getUsername());
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutReport.addView(view);
                                            final String username = usernames.getUsername();
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedReport");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedReport");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                                                    intent.putExtra("USER_ID", userId);
                                                    intent.putExtra("USERNAME", username);
                                                    // Required because the chip's context is the
                                                    // application context.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    v.getContext().startActivity(intent);
                                                }
                                            });
                                        } else {
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText("Anonymous");
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutReport.addView(view);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedReport");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedReport");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Toast toast = Toast.makeText(v.getContext(), "This user has no profile!", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    ViewGroup group = (ViewGroup) toast.getView();
                                                    TextView description = (TextView) group.getChildAt(0);
                                                    description.setTextSize(18);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                            // Shown right after the lookups are issued.
                            reportedBy.setVisibility(View.VISIBLE);
                            flexboxLayoutReport.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    /**
     * Same chip pattern for the all_taps/<prayer> entries written in onCreate, one per viewer
     * keyed by UID. The prayerId filter matches the same id, so the limit keeps the 20 highest
     * UIDs among the viewers.
     */
    public void listView(final String prayerId) {
        listViewQuery = FirebaseDatabase.getInstance().getReference("all_taps/" + prayerId).orderByChild("prayerId").equalTo(prayerId);
        listViewQuery = listViewQuery.limitToLast(20);
        listViewListener = listViewQuery
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.exists()) {
                            Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                            id = 0;
                            // Name lookups of an earlier refresh find another marker and add no chips.
                            final Object refresh = new Object();
                            // The marker tag drops lookups from an earlier views refresh, as in
                            // listShare.
                            flexboxLayoutView.setTag(refresh);
                            if (flexboxLayoutView.getChildCount() > 0) {
                                flexboxLayoutView.removeAllViews();
                                flexboxLayoutView.invalidate();
                            }
                            while (dataIterator.hasNext()) {
                                Shares mShare = dataIterator.next().getValue(Shares.class);
                                final String userId = mShare.getUserId();
                                DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames").child(userId);
                                mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Returns early when a newer views refresh has retagged
                                        // the layout.
                                        if (flexboxLayoutView.getTag() != refresh) return;
                                        id++;
                                        if (dataSnapshot.exists()) {
                                            Usernames usernames = dataSnapshot.getValue(Usernames.class);
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText(usernames.getUsername());
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutView.addView(view);
                                            final String username = usernames.getUsername();
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedView");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedView");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Intent intent = new Intent(v.getContext(), ShowProfileActivity.class);
                                                    intent.putExtra("USER_ID", userId);
                                                    intent.putExtra("USERNAME", username);
                                                    // Required because the chip's context is the
                                                    // application context.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    v.getContext().startActivity(intent);
                                                }
                                            });
                                        } else {
                                            final TextView view = new TextView(getApplicationContext());
                                            view.setId(id);
                                            view.setText("Anonymous");
                                            FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
                                                    FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
                                            layoutParams
                                                    .setMargins(0, 0, dpToPx(4), dpToPx(4)); //left, top, right, bottom
                                            view.setLayoutParams(layoutParams);
                                            view.setBackground(ContextCompat.getDrawable(getApplicationContext(), R.drawable.username_pressed));
                                            view.setTextAppearance(getApplicationContext(), R.style.TextAppearance_AppCompat_Headline);

                                            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                                            view.setTextColor(Color.parseColor("#000000"));
                                            view.setPadding(dpToPx(4), dpToPx(2), dpToPx(4), dpToPx(2));
                                            flexboxLayoutView.addView(view);
                                            view.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfileExtendedView");
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfileExtendedView");
                                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                    Toast toast = Toast.makeText(v.getContext(), "This user has no profile!", Toast.LENGTH_SHORT);
                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                    ViewGroup group = (ViewGroup) toast.getView();
                                                    TextView description = (TextView) group.getChildAt(0);
                                                    description.setTextSize(18);
                                                    toast.show();
                                                }
                                            });
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                            }
                            // Shown right after the lookups are issued.
                            viewedBy.setVisibility(View.VISIBLE);
                            flexboxLayoutView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });
    }
    /**
     * Opens the comment dialog. It prefills the name from usernames, keeps OK disabled until the
     * name and comment each have at least 3 characters, and on OK writes the comment, the user's
     * name, the per-user commented entry and renamed copies across the user's prayers and
     * comments, then notifies the author.
     */
    public void addComment(final String prayerId, final Prayers prayer) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_prompt);
        dialog.setTitle("Add comment");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog takes 85 % of the screen in each direction. Example: 1080 × 2340 pixels gives
        // 918 × 1989, truncated by the int cast.
        int width = (int)(getResources().getDisplayMetrics().widthPixels*0.85);
        int height = (int)(getResources().getDisplayMetrics().heightPixels*0.85);
        // The shared fields are rebound here, before the watchers are attached, because the
        // watchers read these fields.
        userCommentView = dialog.findViewById(R.id.editName);
        commentView = dialog.findViewById(R.id.editComment);
        commentOKbutton = dialog.findViewById(R.id.commentOKbutton);
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Prefills the name field with the user's stored name; if several records match, the
            // last one iterated is shown.
            Query table_name = FirebaseDatabase.getInstance().getReference("usernames").orderByChild("userId").equalTo(userId);
            table_name.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                    Usernames mUsername = new Usernames();
                    while (dataIterator.hasNext()) {
                        mUsername = dataIterator.next().getValue(Usernames.class);
                        userCommentView.setText(mUsername.getUsername());
                    }
                    // If no username was found, or the stored one is shorter than 3 characters,
                    // the name field shows an error.
                    if (userCommentView.length() < 3) {
                        userCommentView.setError("Please enter your name!");
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        }
        // A comment is limited to 200 characters and a name to 22. The same 22-character name
        // limit applies in the edit dialog.
        InputFilter[] filterArray1 = new InputFilter[1];
        filterArray1[0] = new InputFilter.LengthFilter(200);
        commentView.setFilters(filterArray1);
        InputFilter[] filterArray2 = new InputFilter[1];
        filterArray2[0] = new InputFilter.LengthFilter(22);
        userCommentView.setFilters(filterArray2);
        // Each watcher re-checks both fields, so typing in either one can enable or disable OK.
        // The prefill's setText also goes through the name watcher once it is attached.
        userCommentView.addTextChangedListener(mCommentNameWatcher);
        commentView.addTextChangedListener(mCommentWatcher);
        // The dialog starts with the comment error shown and OK disabled at 0.3 alpha, because the
        // comment field is empty.
        commentView.setError("Please enter your comment!");
        commentOKbutton.setEnabled(false);
        commentOKbutton.setAlpha(0.3f);
        dialog.getWindow().setLayout(width, height);
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        commentOKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads this dialog's own views at click time.
                EditText editName = dialog.findViewById(R.id.editName);
                EditText editComment = dialog.findViewById(R.id.editComment);
                final String editNameText = editName.getText().toString();
                final String editCommentText = editComment.getText().toString();
                Map<String, String> timestamp = ServerValue.TIMESTAMP;
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    final DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("comments");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String key = mDatabase2.push().getKey();
                    // Each comment gets a new pushed key, so comments add up rather than replace
                    // each other.
                    final Comments comments = new Comments(userId, editNameText, editCommentText, prayerId, timestamp);
                    mDatabase2.child(key).setValue(comments);
                    DatabaseReference mDatabase3 = FirebaseDatabase.getInstance().getReference("usernames");
                    // The entered name replaces the user's usernames record, so chips and future
                    // prefills show it from now on.
                    final Usernames usernames = new Usernames(userId, editNameText);
                    mDatabase3.child(userId).setValue(usernames);
                    String uniqueId = prayer.getUniqueId();
                    // prayers_commented_new reuses the Amens shape of user, prayer and timestamp.
                    // Keyed userId_prayerId, it holds one entry per commenter for listComment.
                    Amens amens = new Amens(userId, uniqueId, timestamp);
                    FirebaseDatabase.getInstance().getReference("prayers_commented_new").child(userId + "_" + uniqueId).setValue(amens);
                    // keep the user's name in sync on all of their prayers and comments
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("prayers");
                    // Rewrites the username child of every prayer and comment owned by this user,
                    // one write per record. That includes the comment just written, whose name is
                    // already the same.
                    Query prayersQuery = mDatabase.orderByChild("userId").equalTo(userId);
                    prayersQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                DatabaseReference newupdates = dsp.child("username").getRef();
                                newupdates.setValue(editNameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                    DatabaseReference mDatabase10 = FirebaseDatabase.getInstance().getReference("comments");
                    Query commentsQuery = mDatabase10.orderByChild("userId").equalTo(userId);
                    commentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                DatabaseReference newupdates = dsp.child("username").getRef();
                                newupdates.setValue(editNameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                    String toUserId = prayer.getUserId();
                    // Commenting on one's own prayer sends no notification; otherwise the last
                    // matching user's token is used, and an empty token sends nothing.
                    if (!userId.equals(toUserId)) {
                        String table = "users";
                        Query query = FirebaseDatabase.getInstance().getReference(table).orderByChild("userId").equalTo(toUserId);
                        query.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Iterator<DataSnapshot> dataIterator = dataSnapshot.getChildren().iterator();
                                Users user = new Users();
                                String title = "Someone just commented your prayer!";
                                String message = "Someone just commented your prayer. Tap to view your profile and prayers.";
                                String token = "";
                                while (dataIterator.hasNext()) {
                                    user = dataIterator.next().getValue(Users.class);
                                    token = user.getFcmToken();
                                }
                                //only send the notification if user has fcm token (notifications are enabled)
                                if (!token.equals("")) {
                                    MyViewHolder.sendNotificationToUser(token, message, title, uniqueId, userId);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                    }
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "CommentPrayerExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CommentPrayerExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Toast toast = Toast.makeText(getApplicationContext(), "Thank You for your comment!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView description = (TextView) group.getChildAt(0);
                description.setTextSize(18);
                toast.show();
                // Dismissed once the writes have been issued; the live comment listeners update
                // the screen when the data changes.
                dialog.dismiss();
            }
        });
    }
    /**
     * Opens the testimony dialog. On OK the prayer is copied to prayers_answered with its original
     * id and timestamp, the testimony is stored under the same id, and the original in prayers is
     * removed.
     */
    public void addTestimony(final Prayers prayer) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.testimony_prompt);
        dialog.setTitle("Prayer Answered");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        // 85 % of the screen in each direction, computed the same way as in addComment.
        width = (int)(width*0.85);
        height = (int)(height*0.85);
        testimonyView = dialog.findViewById(R.id.editTestimony);
        testimonyOKbutton = dialog.findViewById(R.id.testimonyOKbutton);
        InputFilter[] filterArray1 = new InputFilter[1];
        // Up to 1200 characters. The watcher keeps OK disabled below 10 characters, and the dialog
        // starts with the error shown and OK dimmed.
        filterArray1[0] = new InputFilter.LengthFilter(1200);
        testimonyView.setFilters(filterArray1);
        testimonyView.addTextChangedListener(mTestimonyWatcher);
        testimonyView.setError("Please enter your testimony!");
        testimonyOKbutton.setEnabled(false);
        testimonyOKbutton.setAlpha(0.3f);
        dialog.getWindow().setLayout(width, height);
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        testimonyOKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText testimonyEditText = dialog.findViewById(R.id.editTestimony);
                final String testimonyText = testimonyEditText.getText().toString();
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // move the prayer from "prayers" to "prayers_answered" and store the testimony
                    DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers");
                    String uniqueId = prayer.getUniqueId();
                    // mDatabase2 is pointed at prayers_answered before use. The copy keeps the
                    // on-screen name and text and the current user as owner.
                    mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers_answered");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String username = PrayerActivity.this.username.getText().toString();
                    String prayerText = PrayerActivity.this.prayerText.getText().toString();
                    // The original timestamp is parsed back to a long, so the relative date does
                    // not change when the prayer moves.
                    long timestamp = Long.parseLong(prayer.getTimestamp().toString());
                    String uniqueId1 = prayer.getUniqueId();
                    final Prayers prayers = new Prayers(userId, username, prayerText, uniqueId1, timestamp);
                    // Stored under the same id, so reopening with PRAYER_ID and TESTIMONY "true"
                    // finds it.
                    mDatabase2.child(uniqueId1).setValue(prayers);
                    Map<String, String> timestamp2 = ServerValue.TIMESTAMP;
                    final Testimony testimony = new Testimony(userId, uniqueId1, testimonyText, timestamp2);
                    // Keyed by prayer id, so a prayer has one testimony and submitting again
                    // overwrites it. addContent reads it back with a prayerId query.
                    FirebaseDatabase.getInstance().getReference("testimonies_new").child(uniqueId1).setValue(testimony);
                    DatabaseReference mDatabaseOld = FirebaseDatabase.getInstance().getReference("prayers").child(uniqueId);
                    // The original is removed only after the copy and the testimony writes have
                    // been issued.
                    mDatabaseOld.removeValue();
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "AnsweredPrayerExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AnsweredPrayerExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Toast toast = Toast.makeText(getApplicationContext(), "Your testimony has been added!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView description = (TextView) group.getChildAt(0);
                description.setTextSize(18);
                toast.show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the edit dialog prefilled with the current name and text. On OK it overwrites the
     * prayer under the same id, keeps its timestamp, updates the user's usernames record and
     * renames the user's other prayers and comments.
     */
    public void editPrayer(final String prayerId, final String username, final String prayerText, final Prayers prayer) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prayer_prompt);
        dialog.setTitle("Edit Prayer Request");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = getResources().getDisplayMetrics().widthPixels;
        int appHeight = getResources().getDisplayMetrics().heightPixels;
        width = (int)(width*0.85);
        int height = (int)(appHeight*0.85);
        userView = dialog.findViewById(R.id.editName);
        prayerView = dialog.findViewById(R.id.editPrayer);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);
        // The shared prayer_prompt layout is relabelled for updating.
        dialogOKbutton.setText("Update Prayer Request");
        // Prefilled text triggers no watcher because the watchers are attached later. The OK state
        // is only recomputed once either field changes.
        userView.setText(username);
        prayerView.setText(prayerText);
        InputFilter[] filterArray1 = new InputFilter[1];
        // The prayer text is limited to 1200 characters and the name to 22. mPrayerWatcher needs
        // at least 20 characters of text and mNameWatcher at least 3 characters of name.
        filterArray1[0] = new InputFilter.LengthFilter(1200);
        prayerView.setFilters(filterArray1);
        InputFilter[] filterArray2 = new InputFilter[1];
        filterArray2[0] = new InputFilter.LengthFilter(22);
        userView.setFilters(filterArray2);
        userView.addTextChangedListener(mNameWatcher);
        prayerView.addTextChangedListener(mPrayerWatcher);
        dialog.getWindow().setLayout(width, height);
        dialog.show();
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogOKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText userEditText = dialog.findViewById(R.id.editName);
                EditText prayerEditText = dialog.findViewById(R.id.editPrayer);
                final String editNameText = userEditText.getText().toString();
                final String editPrayerText = prayerEditText.getText().toString();
                // The original timestamp is kept, so the relative date and the two-day repost rule
                // are unaffected by editing.
                final Object timestamp = prayer.getTimestamp();
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    final DatabaseReference mDatabase2 = FirebaseDatabase.getInstance().getReference("prayers");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // The same id is used, so setValue replaces the whole record, including the
                    // owner, with the current user.
                    final Prayers prayers = new Prayers(userId, editNameText, editPrayerText, prayerId, timestamp);
                    mDatabase2.child(prayerId).setValue(prayers);
                    DatabaseReference mDatabase3 = FirebaseDatabase.getInstance().getReference("usernames");
                    final Usernames usernames = new Usernames(userId, editNameText);
                    mDatabase3.child(userId).setValue(usernames);
                    // keep the user's name in sync on all of their prayers and comments
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("prayers");
                    // Propagates the new name to all of the user's prayers and comments, as
                    // addComment does.
                    Query prayersQuery = mDatabase.orderByChild("userId").equalTo(userId);
                    prayersQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                DatabaseReference newupdates = dsp.child("username").getRef();
                                newupdates.setValue(editNameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                    DatabaseReference mDatabase10 = FirebaseDatabase.getInstance().getReference("comments");
                    Query commentsQuery = mDatabase10.orderByChild("userId").equalTo(userId);
                    commentsQuery.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot dsp : dataSnapshot.getChildren()) {
                                DatabaseReference newupdates = dsp.child("username").getRef();
                                newupdates.setValue(editNameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "EditPrayerExtended");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EditPrayerExtended");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                Toast toast = Toast.makeText(getApplicationContext(), "Your prayer has been edited!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView description = (TextView) group.getChildAt(0);
                description.setTextSize(18);
                toast.show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Styles the first occurrence of subtext within fullText. subtext must occur in fullText,
     * because indexOf returns -1 otherwise. Example: fullText "Comments: 3", subtext "3" gives a
     * span from 10 to 11. SPAN_INCLUSIVE_INCLUSIVE extends the style to text inserted at either
     * edge.
     */
    void setTextWithSpan(TextView view, String fullText, String subtext, StyleSpan style) {
        SpannableStringBuilder builder = new SpannableStringBuilder(fullText);
        int index = fullText.indexOf(subtext);
        builder.setSpan(style, index, index + subtext.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        view.setText(builder);
    }

    /**
     * Converts density-independent pixels to pixels, rounded to the nearest whole pixel by adding
     * 0.5 before truncating. Example: 4dp at density 2.0 is 8.5, which becomes 8; 3dp at density
     * 1.5 is 5.0, which stays 5.
     */
    public int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Name watcher for the comment dialog. It reads the shared dialog fields, so it acts on
     * whichever comment dialog was opened last.
     */
    private final TextWatcher mCommentNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The error is only set here, never cleared by this watcher.
            if (userCommentView.length() < 3) {
                userCommentView.setError("Please enter your name!");
            }
            // OK is enabled only when both fields have at least 3 characters. Example: a
            // 2-character name with a 50-character comment keeps OK disabled at 0.3 alpha.
            if (commentView.length() >= 3 && userCommentView.length() >= 3) {
                commentOKbutton.setAlpha(1.0f);
                commentOKbutton.setEnabled(true);
            }
            else {
                commentOKbutton.setAlpha(0.3f);
                commentOKbutton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Comment-text watcher with the same 3-and-3 rule, so editing either field re-evaluates the OK
     * button.
     */
    private final TextWatcher mCommentWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (commentView.length() < 3) {
                commentView.setError("Please enter your comment!");
            }
            if (commentView.length() >= 3 && userCommentView.length() >= 3) {
                commentOKbutton.setAlpha(1.0f);
                commentOKbutton.setEnabled(true);
            }
            else {
                commentOKbutton.setAlpha(0.3f);
                commentOKbutton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Testimony watcher: fewer than 10 characters shows the error and disables OK, and 10 or more
     * enables it at full opacity.
     */
    private final TextWatcher mTestimonyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (testimonyView.length() < 10) {
                testimonyView.setError("Please enter your testimony!");
            }
            if (testimonyView.length() < 10) {
                testimonyOKbutton.setAlpha(0.3f);
                testimonyOKbutton.setEnabled(false);
            }
            else {
                testimonyOKbutton.setAlpha(1.0f);
                testimonyOKbutton.setEnabled(true);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Name watcher for the edit dialog. OK needs a name of at least 3 characters and a prayer of
     * at least 20. Example: a 3-character name with 19 characters of text stays disabled.
     */
    private final TextWatcher mNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (userView.length() < 3) {
                userView.setError("Please enter your name!");
            }
            if (prayerView.length() >= 20 && userView.length() >= 3) {
                dialogOKbutton.setAlpha(1.0f);
                dialogOKbutton.setEnabled(true);
            }
            else {
                dialogOKbutton.setAlpha(0.3f);
                dialogOKbutton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };
    /**
     * Prayer-text watcher for the edit dialog, applying the same 20-and-3 rule as mNameWatcher.
     */
    private final TextWatcher mPrayerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (prayerView.length() < 20) {
                prayerView.setError("Please enter your prayer!");
            }
            if (prayerView.length() >= 20 && userView.length() >= 3) {
                dialogOKbutton.setAlpha(1.0f);
                dialogOKbutton.setEnabled(true);
            }
            else {
                dialogOKbutton.setAlpha(0.3f);
                dialogOKbutton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Detaches the live listeners so their callbacks stop touching this activity's views after it
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the counter, comment and testimony listeners registered through listeners in
        // addContent and listComments.
        listeners.removeAll();
        // Each chip query is null when addContent never ran, so each removal is guarded
        // separately.
        if (listViewQuery != null) {
            listViewQuery.removeEventListener(listViewListener);
        }
        if (listReportQuery != null) {
            listReportQuery.removeEventListener(listReportListener);
        }
        if (listCommentQuery != null) {
            listCommentQuery.removeEventListener(listCommentListener);
        }
        if (listAmenQuery != null) {
            listAmenQuery.removeEventListener(listAmenListener);
        }
        if (listShareQuery != null) {
            listShareQuery.removeEventListener(listShareListener);
        }
    }

    /**
     * Every menu item, including the toolbar's up button, closes this screen. Returning true marks
     * the selection as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
