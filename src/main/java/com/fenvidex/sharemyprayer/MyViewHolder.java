/*
 * Backs one row of the prayer list. It binds the row's views, folds and unfolds the row on tap,
 * and while the row is unfolded wires the share, pray, report, comment, edit, delete, re-post and
 * answered actions to Firebase Realtime Database writes. The handlers read the prayer's data from
 * the string list stored as the share button's tag: id, author id, body, author name, creation
 * time in epoch milliseconds and answered flag, at indices 0 to 5. Live count listeners added on
 * unfold are held in unfoldedListeners and dropped on fold or when the row leaves the window. The
 * comment, testimony and edit dialogs share instance fields with the TextWatchers that gate their
 * OK buttons.
 */
package com.fenvidex.sharemyprayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A RecyclerView row holder whose constructor does all of the wiring: view lookups, the
 * attach-state hook that drops listeners, and the tap handler that toggles the row. There is no
 * separate fold field. The share layout's visibility stands for the fold state, and VISIBLE means
 * unfolded.
 */
public class MyViewHolder extends RecyclerView.ViewHolder {
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * These hold the views of whichever dialog of each kind was opened last. addComment,
     * addTestimony and editPrayer reassign them on every open, and the TextWatcher fields read
     * them. A watcher therefore acts on the most recently opened dialog of its kind, even if an
     * older dialog is still on screen.
     */
    EditText userView, prayerView, userCommentView, commentView, testimonyView;
    /**
     * OK buttons of those dialogs. The comment and testimony buttons start disabled and dimmed;
     * the watchers below switch all three on or off by field length.
     */
    Button dialogOKbutton, commentOKbutton, testimonyOKbutton;
    /**
     * comments shows the rendered comment list and testimony shows the answered text. Both are
     * made visible only on unfold, and testimony only for prayers flagged as answered.
     */
    TextView username, prayerText, date, comments, testimony;
    /**
     * Their click listeners are installed on unfold and set to null on fold, so a folded row
     * reacts to none of these buttons.
     */
    Button share, amen, report, comment, edit, delete, repray, answered;
    ImageView expand, expandFull;
    /**
     * Wrappers whose visibility is toggled together with their buttons. shareLayout's visibility
     * also serves as the fold flag.
     */
    RelativeLayout shareLayout, amenLayout, commentLayout, reportLayout;
    /**
     * Filled by the live count queries registered on unfold. Nothing clears them on fold, so they
     * keep their last value until the next unfold updates them.
     */
    TextView numberOfShares, numberOfAmens, numberOfComments, numberOfReports;
    /**
     * Shown only while the row is unfolded; it has no listener here.
     */
    TextView bump;
    private FirebaseAnalytics mFirebaseAnalytics;

    private int tapped;
    /**
     * Id of the user signed in when the holder was built. The owner checks compare it with tag
     * index 1, so it does not follow a later change of the signed-in user.
     */
    private String userId;
    Context context;
    /** The views counter's listener, which MyAdapter attaches while the row is shown. */
    final Listeners viewCountListeners = new Listeners();
    /** The unfolded row's listeners, detached when it folds or leaves the screen. */
    final Listeners unfoldedListeners = new Listeners();

    /**
     * Answered flag copied from tag index 5 on each unfold. Only the exact string "true" makes the
     * answered branch run.
     */
    private String mTestimony;

    /**
     * Runs once per holder. Everything tied to a specific prayer is read from share's tag at click
     * time, so rebinding the holder to another prayer needs only a new tag, not new listeners.
     */
    MyViewHolder(final View itemView) {
        super(itemView);
        username = itemView.findViewById(R.id.username);
        prayerText = itemView.findViewById(R.id.prayerText);
        date = itemView.findViewById(R.id.date);
        comments = itemView.findViewById(R.id.comments);
        testimony = itemView.findViewById(R.id.testimony);
        share = itemView.findViewById(R.id.share);
        amen = itemView.findViewById(R.id.amen);
        report = itemView.findViewById(R.id.report);
        comment = itemView.findViewById(R.id.comment);
        edit = itemView.findViewById(R.id.edit);
        delete = itemView.findViewById(R.id.delete);
        repray = itemView.findViewById(R.id.repray);
        answered = itemView.findViewById(R.id.answered);
        expand = itemView.findViewById(R.id.expand);
        expandFull = itemView.findViewById(R.id.expandfull);
        shareLayout = itemView.findViewById(R.id.shareLayout);
        amenLayout = itemView.findViewById(R.id.amenLayout);
        commentLayout = itemView.findViewById(R.id.commentLayout);
        reportLayout = itemView.findViewById(R.id.reportLayout);
        numberOfShares = itemView.findViewById(R.id.numberOfShares);
        numberOfAmens = itemView.findViewById(R.id.numberOfAmens);
        numberOfComments = itemView.findViewById(R.id.numberOfComments);
        numberOfReports = itemView.findViewById(R.id.numberOfReports);
        bump = itemView.findViewById(R.id.bump);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(itemView.getContext());
        // getCurrentUser() is dereferenced directly, so a holder built with no signed-in user
        // throws a NullPointerException here. Holders may only be created after sign-in.
        userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
        context = itemView.getContext();
        // When the row leaves the window, both listener groups are dropped so that no query keeps
        // writing into an off-screen or recycled row. Attaching again re-adds nothing; the
        // unfolded counts are queried again only by a new unfold.
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                viewCountListeners.removeAll();
                unfoldedListeners.removeAll();
            }
        });

        username.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapUserProfile");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapUserProfile");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    Intent intent = new Intent(itemView.getContext(), ShowProfileActivity.class);
                    // The tag is cast unchecked to List<String>, and a tag of another type fails
                    // here with ClassCastException. Index 1 is the author id and index 3 is the
                    // author name.
                    intent.putExtra("USER_ID", ((List<String>) share.getTag()).get(1));
                    intent.putExtra("USERNAME", ((List<String>) share.getTag()).get(3));
                    itemView.getContext().startActivity(intent);
            }
        });

        // Opens the full prayer screen with the id, answered flag, author name and author id taken
        // from tag indices 0, 5, 3 and 1.
        expandFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapExpandFull");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapExpandFull");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(itemView.getContext(), PrayerActivity.class);
                intent.putExtra("PRAYER_ID", ((List<String>) share.getTag()).get(0));
                intent.putExtra("TESTIMONY", ((List<String>) share.getTag()).get(5));
                intent.putExtra("USERNAME", ((List<String>) share.getTag()).get(3));
                intent.putExtra("USER_ID", ((List<String>) share.getTag()).get(1));
                itemView.getContext().startActivity(intent);
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        tapped = preferences.getInt("TAPPED", 0);

        // Toggles the row. The fold branch hides the action layouts and clears the click listeners
        // that the unfold branch installs. Any new action added on unfold needs matching cleanup
        // in the fold branch.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle1 = new Bundle();
                bundle1.putString(FirebaseAnalytics.Param.ITEM_ID, "TapPrayerInList");
                bundle1.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapPrayerInList");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle1);

                // A visible share layout means the row is currently unfolded, so this tap folds
                // it.
                if (shareLayout.getVisibility() == View.VISIBLE){
                    // Removing the listeners first stops the count and comment queries from
                    // writing into views that are about to be hidden.
                    unfoldedListeners.removeAll();
                    itemView.setSelected(false);
                    shareLayout.setVisibility(View.GONE);
                    share.setOnClickListener(null);
                    amenLayout.setVisibility(View.GONE);
                    amen.setOnClickListener(null);
                    reportLayout.setVisibility(View.GONE);
                    report.setOnClickListener(null);
                    commentLayout.setVisibility(View.GONE);
                    comment.setOnClickListener(null);
                    edit.setVisibility(View.GONE);
                    edit.setOnClickListener(null);
                    delete.setVisibility(View.GONE);
                    delete.setOnClickListener(null);
                    repray.setVisibility(View.GONE);
                    repray.setOnClickListener(null);
                    answered.setVisibility(View.GONE);
                    answered.setOnClickListener(null);
                    testimony.setVisibility(View.GONE);
                    // Two lines is the folded preview height. Unfolding lifts the limit to
                    // Integer.MAX_VALUE so the whole body shows.
                    prayerText.setMaxLines(2);
                    comments.setVisibility(View.GONE);
                    bump.setVisibility(View.GONE);
                    // ic_action_expand marks the folded state; unfolding switches to
                    // ic_action_expand2.
                    expand.setImageResource(R.drawable.ic_action_expand);
                } else {

                    // Each unfold by a signed-in user writes a per-user record at
                    // all_taps/<prayerId>/<uid>, which a repeat tap by the same user overwrites.
                    // It also adds one to count_taps/<prayerId>, so the total counts unfolds while
                    // all_taps keeps one entry per user.
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        DatabaseReference tapReference = FirebaseDatabase.getInstance().getReference("all_taps/" + ((List<String>) share.getTag()).get(0));
                        String user_id = FirebaseAuth.getInstance().getCurrentUser().getUid();
                        String prayerId = ((List<String>) share.getTag()).get(0);
                        // ServerValue.TIMESTAMP is a placeholder map that the server replaces with
                        // its own time in milliseconds when the write lands.
                        Map<String, String> date_created = ServerValue.TIMESTAMP;
                        Shares now = new Shares(user_id, prayerId, date_created);
                        tapReference.child(user_id).setValue(now);

                        final DatabaseReference countReference = FirebaseDatabase.getInstance().getReference("count_taps/" + ((List<String>) share.getTag()).get(0));

                        // Reads the total once and writes back value + 1, and a missing node
                        // starts at 1. For example, a stored 41 becomes 42. Integer values arrive
                        // from the database as Long, hence the cast.
                        countReference.addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot.exists()) {
                                    long n = (long) dataSnapshot.getValue() + 1 ;
                                    countReference.setValue(n);
                                } else {
                                    countReference.setValue(1);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }


                    // Captured at unfold time; the answered branch at the end of this handler
                    // depends on it.
                    mTestimony = ((List<String>) share.getTag()).get(5);

                    itemView.setSelected(true);
                    shareLayout.setVisibility(View.VISIBLE);
                    // prayers_shared_new holds one child per user and prayer, keyed uid_prayerId.
                    // This live count is therefore the number of distinct users who shared the
                    // prayer, not the number of shares.
                    Query numShares = FirebaseDatabase.getInstance().getReference("prayers_shared_new").orderByChild("prayerId").equalTo(((List<String>) share.getTag()).get(0));
                    unfoldedListeners.add(numShares, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // getChildrenCount returns a long. The int cast is exact for any count
                            // below 2,147,483,648.
                            int shares = (int) dataSnapshot.getChildrenCount();
                            numberOfShares.setText(String.valueOf(shares));
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Opens the system share sheet first, then records the share and notifies the
                    // owner. The thank-you toast also shows when no user is signed in and nothing
                    // was written.
                    share.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String subject = "Prayer by " + ((List<String>) share.getTag()).get(3);
                            // The shared text is the prayer body from tag index 2, followed by a
                            // fixed line naming the app. The subject carries the author name from
                            // index 3.
                            String toBeShared = ((List<String>) share.getTag()).get(2) + "\n\nShare My Prayer: goo.gl/TcD2zb";
                            share(subject, toBeShared);
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {


                                // Each share makes two writes. shares_new gets a new push-keyed
                                // child for every share, while prayers_shared_new/<uid>_<prayerId>
                                // is overwritten by repeat shares. For example, user u1 sharing
                                // prayer p9 twice leaves two shares_new children but a single
                                // prayers_shared_new/u1_p9.
                                final DatabaseReference reference = FirebaseDatabase.getInstance().getReference("shares_new");
                                String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                String prayerId = ((List<String>) share.getTag()).get(0);
                                Map<String, String> date_created = ServerValue.TIMESTAMP;
                                String uniqueId = reference.push().getKey();
                                Shares shares = new Shares(replyToUser, prayerId, date_created);
                                reference.child(uniqueId).setValue(shares);

                                FirebaseDatabase.getInstance().getReference("prayers_shared_new").child(replyToUser + "_" + prayerId).setValue(shares);

                                final String prayerUserId = ((List<String>) share.getTag()).get(1);
                                // Owners are not notified of their own actions, compared through
                                // tag index 1.
                                if (!replyToUser.equals(prayerUserId)) {
                                    DatabaseReference myRef2 = FirebaseDatabase.getInstance().getReference("users");
                                    Query usersQuery = myRef2.orderByChild("userId").equalTo(prayerUserId);
                                    // Finds the owner's users entry by its userId child. If
                                    // several entries match, the token of the last one iterated is
                                    // used. If none match, the token stays empty and no
                                    // notification is queued.
                                    usersQuery.addListenerForSingleValueEvent(new ValueEventListener() {


                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                                            Users users = new Users();

                                            String fcmToken = "";

                                            while (iterator.hasNext()) {
                                                DataSnapshot dataSnapshotChild = iterator.next();
                                                users = dataSnapshotChild.getValue(Users.class);
                                                fcmToken = users.getFcmToken();
                                            }

                                            if (!fcmToken.equals("")) {
                                                sendNotificationToUser(fcmToken, "Someone just shared your prayer. " + "Tap to view your profile and prayers.", "Your prayer has been shared!", prayerId, replyToUser);
                                            }
                                        }



                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                            }
                            // Each action logs SELECT_CONTENT with the same label as both item id
                            // and content type; the label is what tells the actions apart in
                            // analytics.
                            Bundle bundle2 = new Bundle();
                            bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "SharingPrayer");
                            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SharingPrayer");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);
                            Toast toast = Toast.makeText(itemView.getContext(), "Thank You for sharing this prayer!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            // Enlarges the message by taking the first child of the toast's
                            // default view as its TextView and setting 18 sp. Every toast in this
                            // class repeats this pattern.
                            TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                            toastText.setTextSize(18);
                            toast.show();
                        }
                    });

                    amenLayout.setVisibility(View.VISIBLE);
                    // Live count of distinct users who prayed. prayers_prayed_new is keyed
                    // uid_prayerId, like the shares index.
                    Query numAmens = FirebaseDatabase.getInstance().getReference("prayers_prayed_new").orderByChild("prayerId").equalTo(((List<String>) share.getTag()).get(0));
                    unfoldedListeners.add(numAmens, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            int amens = (int) dataSnapshot.getChildrenCount();
                            numberOfAmens.setText(String.valueOf(amens));
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Mirrors the share flow. amens_new gets one entry per tap and
                    // prayers_prayed_new one entry per user and prayer. For answered prayers this
                    // listener is replaced further down in the same handler, before any click can
                    // reach it.
                    amen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                                final DatabaseReference reference = FirebaseDatabase.getInstance().getReference("amens_new");
                                String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                String prayerId = ((List<String>) share.getTag()).get(0);
                                Map<String, String> date_created = ServerValue.TIMESTAMP;
                                String uniqueId = reference.push().getKey();
                                Amens amens = new Amens(replyToUser, prayerId, date_created);
                                reference.child(uniqueId).setValue(amens);

                                FirebaseDatabase.getInstance().getReference("prayers_prayed_new").child(replyToUser + "_" + prayerId).setValue(amens);

                                final String prayerUserId = ((List<String>) share.getTag()).get(1);
                                if (!replyToUser.equals(prayerUserId)) {
                                    DatabaseReference myRef2 = FirebaseDatabase.getInstance().getReference("users");
                                    Query usersQuery = myRef2.orderByChild("userId").equalTo(prayerUserId);
                                    usersQuery.addListenerForSingleValueEvent(new ValueEventListener() {


                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                                            Users users = new Users();

                                            String fcmToken = "";

                                            while (iterator.hasNext()) {
                                                DataSnapshot dataSnapshotChild = iterator.next();
                                                users = dataSnapshotChild.getValue(Users.class);
                                                fcmToken = users.getFcmToken();
                                            }

                                            if (!fcmToken.equals("")) {
                                                sendNotificationToUser(fcmToken, "Someone just read your prayer request and prayed. " + "Tap to view your profile and prayers.", "Someone just prayed!", prayerId, replyToUser);
                                            }
                                        }



                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {

                                        }
                                    });
                                }
                            }
                            Bundle bundle3 = new Bundle();
                            bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, "AmenPrayer");
                            bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AmenPrayer");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle3);
                            Toast toast = Toast.makeText(itemView.getContext(), "Thank You for praying!", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                            toastText.setTextSize(18);
                            toast.show();
                        }
                    });


                    // Reporting is offered only to users other than the author, compared through
                    // tag index 1.
                    if (!userId.equals(((List<String>) share.getTag()).get(1))) {
                        reportLayout.setVisibility(View.VISIBLE);
                        // Counts distinct reporters: reports_unique is keyed uid_prayerId, so one
                        // user reporting twice counts once.
                        Query numReports = FirebaseDatabase.getInstance().getReference("reports_unique").orderByChild("prayerId").equalTo(((List<String>) share.getTag()).get(0));
                        unfoldedListeners.add(numReports, new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                int reports = (int) dataSnapshot.getChildrenCount();
                                numberOfReports.setText(String.valueOf(reports));
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });

                        report.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // The reason field holds at most 120 characters and shows three
                                // lines, with text starting at the top left.
                                final EditText input = new EditText(itemView.getContext());
                                input.setPadding(40, 20, 40, 10);
                                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
                                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.WRAP_CONTENT);
                                input.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                                input.setSingleLine(false);
                                input.setLines(3);
                                input.setMaxLines(3);
                                input.setGravity(Gravity.TOP | Gravity.START);
                                input.setLayoutParams(lp);
                                input.setHorizontalScrollBarEnabled(false);
                                // The positive button files the report; the negative button only
                                // closes the dialog. An empty reason is stored as an empty string.
                                new AlertDialog.Builder(itemView.getContext())
                                        .setMessage("If you would like to report this prayer as inappropriate, please write the reason below and then tap the OK button.")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setView(input)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                                    // Writes the report three ways. reports_new gets a
                                                    // push-keyed child per report, reports_unique gets a
                                                    // uid_prayerId child that deduplicates per reporter,
                                                    // and the same key in reports_unique_owners stores
                                                    // the prayer owner's id.
                                                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("reports_new");
                                                    String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();

                                                    String prayerId = ((List<String>) share.getTag()).get(0);

                                                    String reportReason = input.getText().toString();
                                                    Map<String, String> date_created = ServerValue.TIMESTAMP;
                                                    String uniqueId = reference.push().getKey();
                                                    Reports reports = new Reports(replyToUser, prayerId, reportReason, date_created);

                                                    reference.child(uniqueId).setValue(reports);
                                                    FirebaseDatabase.getInstance().getReference("reports_unique").child(replyToUser + "_" + prayerId).setValue(reports);
                                                    String owner = ((List<String>) share.getTag()).get(1);
                                                    FirebaseDatabase.getInstance().getReference("reports_unique_owners").child(replyToUser + "_" + prayerId).setValue(owner);
                                                    // Recounts the distinct reporters once, after this
                                                    // report's writes have been issued.
                                                    Query numReports = FirebaseDatabase.getInstance().getReference("reports_unique").orderByChild("prayerId").equalTo(prayerId);
                                                    numReports.addListenerForSingleValueEvent(new ValueEventListener() {
                                                        @Override
                                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                                            int reports = (int) dataSnapshot.getChildrenCount();
                                                            // More than two unique reports remove the prayer and its related data
                                                            if (reports > 2) {
                                                                // For example, reports from three different users
                                                                // give a count of 3, which passes the check. The
                                                                // prayer, its prayers_answered copy and the matching
                                                                // children in comments, amens, amens_new, shares,
                                                                // shares_new, testimonies and testimonies_new are
                                                                // then removed.
                                                                FirebaseDatabase.getInstance().getReference("prayers").child(prayerId).removeValue();
                                                                FirebaseDatabase.getInstance().getReference("prayers_answered").child(prayerId).removeValue();
                                                                // Each related path is cleared by its own one-shot
                                                                // query on prayerId, removing the returned children
                                                                // one by one. The queries run independently, so
                                                                // their removals can complete in any order.
                                                                FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { }
                                                                } ); FirebaseDatabase.getInstance().getReference("amens").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                                FirebaseDatabase.getInstance().getReference("amens_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                                FirebaseDatabase.getInstance().getReference("shares").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                                FirebaseDatabase.getInstance().getReference("shares_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                                FirebaseDatabase.getInstance().getReference("testimonies").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                                FirebaseDatabase.getInstance().getReference("testimonies_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                                    @Override
                                                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                                                        for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                                            d.getRef().removeValue();
                                                                        }
                                                                    } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                                            }
                                                        }

                                                        @Override
                                                        public void onCancelled(DatabaseError databaseError) {

                                                        }
                                                    });
                                                }
                                                // Logged and toasted whether or not a user was
                                                // signed in when OK was tapped.
                                                Bundle bundle4 = new Bundle();
                                                bundle4.putString(FirebaseAnalytics.Param.ITEM_ID, "ReportPrayer");
                                                bundle4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ReportPrayer");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle4);
                                                Toast toast = Toast.makeText(itemView.getContext(), "Thank You!", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                                v.setTextSize(18);
                                                toast.show();
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                            }
                        });
                    }



                    commentLayout.setVisibility(View.VISIBLE);
                    // Counts every comment on the prayer, not distinct commenters, because
                    // comments are stored under push keys.
                    Query numComments = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(((List<String>) share.getTag()).get(0));
                    unfoldedListeners.add(numComments, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            int sComments = (int) dataSnapshot.getChildrenCount();
                            numberOfComments.setText(String.valueOf(sComments));
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                    // Starts the live list of the newest ten comments in the comments TextView;
                    // its listener is also held in unfoldedListeners.
                    listComments(((List<String>) share.getTag()).get(0));
                    comment.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addComment(((List<String>) share.getTag()).get(0));
                        }
                    });
                    // Tapping the comment list opens the same dialog as the comment button. The
                    // list is hidden on fold, so this listener cannot fire while the row is
                    // folded.
                    comments.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            addComment(((List<String>) share.getTag()).get(0));
                        }
                    });
                    // Editing is offered only to the author. The dialog is seeded with the current
                    // name from tag index 3 and the body from index 2.
                    if (userId.equals(((List<String>) share.getTag()).get(1))) {

                        edit.setVisibility(View.VISIBLE);
                        edit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editPrayer(((List<String>) share.getTag()).get(0), ((List<String>) share.getTag()).get(3), ((List<String>) share.getTag()).get(2));
                            }
                        });
                    }
                    // Deletion is offered only to the author. Unlike edit, re-post and answered,
                    // it stays visible on answered prayers.
                    if (userId.equals(((List<String>) share.getTag()).get(1))) {

                        delete.setVisibility(View.VISIBLE);
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(itemView.getContext())
                                        .setMessage("If you would like to remove this prayer, please tap the OK button below.")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                    // Removes the prayer and its answered copy by id, then clears
                                    // the related paths with one-shot queries, as the report
                                    // threshold does. The toast and log still run when no user is
                                    // signed in.
                                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("prayers");
                                        String prayerId = ((List<String>) share.getTag()).get(0);
                                        reference.child(prayerId).removeValue();
                                        FirebaseDatabase.getInstance().getReference("prayers_answered").child(prayerId).removeValue();
                                        FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { }
                                        } ); FirebaseDatabase.getInstance().getReference("amens").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        FirebaseDatabase.getInstance().getReference("amens_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        FirebaseDatabase.getInstance().getReference("shares").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        FirebaseDatabase.getInstance().getReference("shares_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        FirebaseDatabase.getInstance().getReference("testimonies").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        FirebaseDatabase.getInstance().getReference("testimonies_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                            @Override
                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                    d.getRef().removeValue();
                                                }
                                            } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                    }
                                Bundle bundle5 = new Bundle();
                                bundle5.putString(FirebaseAnalytics.Param.ITEM_ID, "DeletePrayer");
                                bundle5.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DeletePrayer");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle5);
                                Toast toast = Toast.makeText(itemView.getContext(), "Your Prayer has been deleted!!", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                v.setTextSize(18);
                                toast.show();}
                    })
                    .setNegativeButton(android.R.string.no, null).show();
                            }
                        });
                    }

                    // Re-posting is offered to the owner once the prayer is older than two days
                    if (userId.equals(((List<String>) share.getTag()).get(1)) && Long.parseLong(((List<String>) share.getTag()).get(4)) + 24 * 60 * 60 * 1000 * 2 < System.currentTimeMillis()) {

                        // The age window is 24*60*60*1000*2 = 172,800,000 ms. That fits in int,
                        // and the addition to the parsed creation time happens in long. For
                        // example, a prayer created at 1,000,000,000,000 ms gets this button once
                        // the clock passes 1,000,172,800,000.
                        repray.setVisibility(View.VISIBLE);
                        repray.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(itemView.getContext())
                                        .setMessage("If you would like to post this prayer again, please tap the OK button below. Old data will be removed and it will be posted as a completely new prayer request.")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                        Map<String, String> date_created = ServerValue.TIMESTAMP;
                                        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                                            // Re-posting writes a new prayers entry under a new
                                            // push key with a fresh server timestamp, using the
                                            // name and body the row currently shows. It then
                                            // removes the old entry and the old id's children in
                                            // comments, amens, amens_new, shares and shares_new.
                                            DatabaseReference reference = FirebaseDatabase.getInstance().getReference("prayers");
                                            String username = MyViewHolder.this.username.getText().toString();
                                            String prayerBody = prayerText.getText().toString();
                                            String prayerId = ((List<String>) share.getTag()).get(0);
                                            String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
                                            // The new push key is also stored inside the Prayers
                                            // object as its own id.
                                            String uniqueId = reference.push().getKey();
                                            Prayers prayers = new Prayers(replyToUser, username, prayerBody, uniqueId, date_created);
                                            reference.child(uniqueId).setValue(prayers);
                                            reference.child(prayerId).removeValue();
                                            FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                        d.getRef().removeValue();
                                                    }
                                                } @Override public void onCancelled(DatabaseError databaseError) { }
                                            } ); FirebaseDatabase.getInstance().getReference("amens").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                        d.getRef().removeValue();
                                                    }
                                                } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                            FirebaseDatabase.getInstance().getReference("amens_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                        d.getRef().removeValue();
                                                    }
                                                } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                            FirebaseDatabase.getInstance().getReference("shares").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                        d.getRef().removeValue();
                                                    }
                                                } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                            FirebaseDatabase.getInstance().getReference("shares_new").orderByChild("prayerId").equalTo(prayerId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    for (DataSnapshot d : dataSnapshot.getChildren()) {
                                                        d.getRef().removeValue();
                                                    }
                                                } @Override public void onCancelled(DatabaseError databaseError) { } } );
                                        }
                                                Bundle bundle6 = new Bundle();
                                                bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "ReprayPrayer");
                                                bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "ReprayPrayer");
                                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle6);
                                                Toast toast = Toast.makeText(itemView.getContext(), "Your Prayer has been posted again!", Toast.LENGTH_SHORT);
                                                toast.setGravity(Gravity.CENTER, 0, 0);
                                                TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                                v.setTextSize(18);
                                                toast.show();}
                                        })
                                        .setNegativeButton(android.R.string.no, null).show();
                            }
                        });
                    }
                    // Offered only to the author; opens the testimony dialog that marks the prayer
                    // as answered.
                    if (userId.equals(((List<String>) share.getTag()).get(1))) {
                        answered.setVisibility(View.VISIBLE);
                        answered.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                addTestimony();
                            }
                        });
                    }

                    // Unfolded rows show the whole body, the comment list and bump, and switch the
                    // arrow icon.
                    prayerText.setMaxLines(Integer.MAX_VALUE);
                    comments.setVisibility(View.VISIBLE);
                    bump.setVisibility(View.VISIBLE);
                    expand.setImageResource(R.drawable.ic_action_expand2);

                    // Answered prayers get an amen button that only shows a toast, lose report,
                    // edit, re-post and answered, and show the testimony. This block runs after
                    // the generic setup above and overrides it. Moved earlier, the later code
                    // would show the hidden actions again.
                    if (mTestimony.equals("true")) {
                        // Drawable alpha runs from 0 to 255, so 96 leaves the amen background at
                        // about 38 % opacity.
                        amen.getBackground().setAlpha(96);
                        amen.setOnClickListener(null);
                        amen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                    Bundle bundle6 = new Bundle();
                                    bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "AmenPrayerInactive");
                                    bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AmenPrayerInactive");
                                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle6);
                                    Toast toast = Toast.makeText(itemView.getContext(), "This prayer has been answered!", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    TextView v2 = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                                    v2.setTextSize(18);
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
                            String prayerId = ((List<String>) share.getTag()).get(0);
                            // addTestimony writes testimonies_new under the prayer id, giving one
                            // child per prayer. limitToLast(1) shows only the last match in any
                            // case, prefixed with the author name from tag index 3.
                            Query testimonyQuery = FirebaseDatabase.getInstance().getReference("testimonies_new").orderByChild("prayerId").equalTo(prayerId).limitToLast(1);
                            unfoldedListeners.add(testimonyQuery, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                        Testimony testimonies = snapshot.getValue(Testimony.class);
                                        String mTestimony = testimonies.getTestimony();
                                        testimony.setText("Testimony by " + ((List<String>) share.getTag()).get(3) + ":\n\n" + mTestimony);
                                    }

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {

                                }
                            });
                        }
                    }
                }
            }
        });
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser titled "Share via". It only opens the sheet and
     * learns nothing about whether anything was actually sent.
     */
    public void share(String subject, String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        itemView.getContext().startActivity(Intent.createChooser(intent, "Share via"));
    }

    /**
     * Keeps the comments TextView in step with the last ten comments of a prayer. Equal prayerId
     * values are ordered by key, and push keys sort by creation time, so limitToLast(10) yields
     * the ten newest, oldest first. The loop below reverses that order.
     */
    public void listComments(String uniqueId) {
        final Query commentQuery = FirebaseDatabase.getInstance().getReference("comments").orderByChild("prayerId").equalTo(uniqueId).limitToLast(10);
        unfoldedListeners.add(commentQuery, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                // count only tells whether any comment came back. With none, the view keeps
                // whatever text it already had.
                long count = 0;
                SpannableStringBuilder joined = new SpannableStringBuilder();

                Comments comments;
                while (iterator.hasNext()) {
                    count++;
                    DataSnapshot dataSnapshotChild = iterator.next();
                    comments = dataSnapshotChild.getValue(Comments.class);
                    // Newest comment ends up on top: each line is prepended to what was built so far
                    SpannableStringBuilder commented = new SpannableStringBuilder();
                    int start = commented.length();
                    commented.append(comments.getUsername() + ": ");
                    // start is 0 in this fresh builder, so the bold covers only the "username: "
                    // prefix.
                    commented.setSpan(new StyleSpan(Typeface.BOLD), start, commented.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commented.append(comments.getComment());
                    commented.append("\n\n");

                    // For example, snapshots A then B give "A: a\n\n" after A and "B: b\n\nA:
                    // a\n\n" after B.
                    commented.append(joined);
                    joined = commented;
                }
                if (count > 0) {
                    SpannableStringBuilder commentHeader = new SpannableStringBuilder();
                    commentHeader.append("Comments:\n\n");
                    int headerEnd = commentHeader.length();
                    // The header is bolded before the list is appended. SPAN_EXCLUSIVE_EXCLUSIVE
                    // keeps the bold from spreading into the text appended after it.
                    commentHeader.setSpan(new StyleSpan(Typeface.BOLD), 0, headerEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentHeader.append(joined);
                    int commentEnd = commentHeader.length();
                    // Drops the trailing "\n\n" of the last, oldest entry. count > 0 means at
                    // least one entry, and each entry ends in those two characters, so this range
                    // is always valid.
                    commentHeader.delete(commentEnd - 2, commentEnd);

                    SpannableStringBuilder addAComment = new SpannableStringBuilder();
                    int start3 = addAComment.length();
                    // The closing bold "Add a comment" line, together with the list's click
                    // listener, invites the reader to comment.
                    addAComment.append("\n\n" + "Add a comment");
                    addAComment.setSpan(new StyleSpan(Typeface.BOLD), start3, addAComment.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    commentHeader.append(addAComment);

                    MyViewHolder.this.comments.setText(commentHeader);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Opens the comment dialog for the given prayer id. OK stays disabled until both the name and
     * the comment reach three characters. The name field is filled from the usernames entry of the
     * user captured at construction, once the lookup answers.
     */
    public void addComment(final String uniqueId) {
        final Dialog dialog = new Dialog(itemView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.comment_prompt);
        dialog.setTitle("Add comment");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        //Take screen width and height

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is sized to 85 % of each screen dimension and applied by setLayout just
        // before show. For example, a 1080 by 2340 px screen gives 918 by 1989 px.
        int width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels*0.85);
        int height = (int) (itemView.getContext().getResources().getDisplayMetrics().heightPixels*0.85);
        // These assignments point the shared fields, and so the watchers, at this dialog.
        userCommentView = dialog.findViewById(R.id.editName);
        commentView = dialog.findViewById(R.id.editComment);
        commentOKbutton = dialog.findViewById(R.id.commentOKbutton);

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("usernames");
            // Matches usernames entries by their userId child, and the last match's name is used.
            // If the resulting name is shorter than three characters, including no match at all,
            // the field gets an error mark.
            final Query usernamesQuery = myRef.orderByChild("userId").equalTo(userId);
            usernamesQuery.addListenerForSingleValueEvent(new ValueEventListener() {

                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                    Usernames usernames = new Usernames();
                    while (iterator.hasNext()) {
                        DataSnapshot dataSnapshotChild = iterator.next();
                        usernames = dataSnapshotChild.getValue(Usernames.class);
                        final String username = usernames.getUsername();
                        userCommentView.setText(username);
                    }
                    if (userCommentView.length() < 3) {
                        userCommentView.setError("Please enter your name!");
                    }
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        InputFilter[] commentFilterArray = new InputFilter[1];
        // Comments are capped at 500 characters and names at 22; the filters cut typed or pasted
        // text beyond that.
        commentFilterArray[0] = new InputFilter.LengthFilter(500);
        commentView.setFilters(commentFilterArray);

        InputFilter[] commentNameFilterArray = new InputFilter[1];
        commentNameFilterArray[0] = new InputFilter.LengthFilter(22);
        userCommentView.setFilters(commentNameFilterArray);

        userCommentView.addTextChangedListener(mCommentNameWatcher);
        commentView.addTextChangedListener(mCommentWatcher);

        // The dialog starts in the invalid state: the comment error is shown and OK is disabled
        // and dimmed to 0.3 until the watchers see both lengths at three or more.
        commentView.setError("Please enter your comment!");
        commentOKbutton.setEnabled(false);
        commentOKbutton.setAlpha(0.3f);

        dialog.getWindow().setLayout(width, height);
        dialog.show();

        // Cancel only dismisses; nothing is written.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // The comment is stored under a new push key. The typed name becomes this user's name in
        // usernames, and prayers_commented_new/<uid>_<prayerId> records that the user commented,
        // overwritten by repeat comments. The name is then copied into the user's prayers and
        // comments, and the owner is notified unless they are the commenter.
        commentOKbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text = dialog.findViewById(R.id.editName);
                final String userText = text.getText().toString();
                text = dialog.findViewById(R.id.editComment);

                final String commentText = text.getText().toString();

                Map<String, String> date_created = ServerValue.TIMESTAMP;

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("comments");
                    String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String uniqueId2 = reference.push().getKey();
                    // The comment stores the uniqueId parameter as its prayer id, while the index
                    // and the notification use tag index 0. Both call sites pass tag index 0, so
                    // the two agree.
                    Comments comments = new Comments(replyToUser, userText, commentText, uniqueId, date_created);
                    reference.child(uniqueId2).setValue(comments);

                    DatabaseReference referenceUser = FirebaseDatabase.getInstance().getReference("usernames");
                    Usernames usernames = new Usernames(replyToUser, userText);
                    referenceUser.child(replyToUser).setValue(usernames);

                    String prayerId = ((List<String>) share.getTag()).get(0);

                    // The prayers_commented_new record is an Amens object carrying user, prayer
                    // and timestamp.
                    Amens amens = new Amens(replyToUser, prayerId, date_created);
                    FirebaseDatabase.getInstance().getReference("prayers_commented_new").child(replyToUser + "_" + prayerId).setValue(amens);

                        // Renames the user in each of their prayers and comments by rewriting the
                        // username child, so a changed name also shows on older content. Each path
                        // runs as a separate one-shot query.
                        FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(replyToUser).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                    d.child("username").getRef().setValue(userText);
                                }
                            } @Override public void onCancelled(DatabaseError databaseError) { }
                        } ); FirebaseDatabase.getInstance().getReference("comments").orderByChild("userId").equalTo(replyToUser).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                for (DataSnapshot d : dataSnapshot.getChildren()) {
                                    d.child("username").getRef().setValue(userText);
                                }
                            } @Override public void onCancelled(DatabaseError databaseError) { } } );

                    final String prayerUserId = ((List<String>) share.getTag()).get(1);
                    if (!replyToUser.equals(prayerUserId)) {
                        DatabaseReference myRef2 = FirebaseDatabase.getInstance().getReference("users");
                        Query usersQuery = myRef2.orderByChild("userId").equalTo(prayerUserId);
                        usersQuery.addListenerForSingleValueEvent(new ValueEventListener() {


                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();

                                Users users = new Users();

                                String fcmToken = "";

                                while (iterator.hasNext()) {
                                    DataSnapshot dataSnapshotChild = iterator.next();
                                    users = dataSnapshotChild.getValue(Users.class);
                                    fcmToken = users.getFcmToken();
                                }

                                if (!fcmToken.equals("")) {
                                    sendNotificationToUser(fcmToken, "Someone just commented your prayer. " + "Tap to view your profile and prayers.", "Someone just commented your prayer!", prayerId, replyToUser);

                                }
                            }



                            @Override
                            public void onCancelled(DatabaseError databaseError) {

                            }
                        });
                    }
                }
                // Logged, toasted and dismissed even when no user is signed in.
                Bundle bundle6 = new Bundle();
                bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "CommentPrayer");
                bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "CommentPrayer");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle6);
                Toast toast = Toast.makeText(itemView.getContext(), "Thank You for your comment!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                toastText.setTextSize(18);
                toast.show();
                dialog.dismiss();
            }
        });
    }

    /**
     * Opens the testimony dialog, whose OK is enabled once the text reaches ten characters.
     * Submitting copies the prayer to prayers_answered under the same id with its original
     * creation time, stores the testimony in testimonies_new under the prayer id, and removes the
     * live prayers entry.
     */
    public void addTestimony () {
        final Dialog dialog = new Dialog(itemView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.testimony_prompt);
        dialog.setTitle("Prayer Answered");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        //Take screen width and height
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels*0.85);
        int height = (int) (itemView.getContext().getResources().getDisplayMetrics().heightPixels*0.85);
        testimonyView = dialog.findViewById(R.id.editTestimony);
        testimonyOKbutton = dialog.findViewById(R.id.testimonyOKbutton);
        InputFilter[] testimonyFilterArray = new InputFilter[1];
        // Testimonies may be up to 1200 characters.
        testimonyFilterArray[0] = new InputFilter.LengthFilter(1200);
        testimonyView.setFilters(testimonyFilterArray);

        testimonyView.addTextChangedListener(mTestimonyWatcher);

        testimonyView.setError("Please enter your testimony!");
        testimonyOKbutton.setEnabled(false);
        testimonyOKbutton.setAlpha(0.3f);
        dialog.getWindow().setLayout(width, height);
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        testimonyOKbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text = dialog.findViewById(R.id.editTestimony);
                final String testimonyText = text.getText().toString();

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("prayers");
                    String prayerId = ((List<String>) share.getTag()).get(0);
                    DatabaseReference reference2 = FirebaseDatabase.getInstance().getReference("prayers_answered");
                    String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    String username = MyViewHolder.this.username.getText().toString();
                    String prayerBody = prayerText.getText().toString();
                    // The creation time comes from tag index 4, so the answered copy keeps the
                    // original date. A non-numeric value there throws NumberFormatException.
                    Long date_created = Long.parseLong(((List<String>) share.getTag()).get(4));
                    String uniqueId = ((List<String>) share.getTag()).get(0);
                    Prayers prayers = new Prayers(replyToUser, username, prayerBody, uniqueId, date_created);

                    reference2.child(uniqueId).setValue(prayers);

                    final Map<String, String> expireTime = ServerValue.TIMESTAMP;
                    // Keyed by prayer id, so a second testimony for the same prayer replaces the
                    // first. Its timestamp is the server time of the write.
                    Testimony testimony = new Testimony(replyToUser, uniqueId, testimonyText, expireTime);
                    FirebaseDatabase.getInstance().getReference("testimonies_new").child(uniqueId).setValue(testimony);
                    // The answered copy and the testimony are issued before the live entry's
                    // removal.
                    reference.child(prayerId).removeValue();
                    final String prayerUserId = ((List<String>) share.getTag()).get(1);
                }
                Bundle bundle7 = new Bundle();
                bundle7.putString(FirebaseAnalytics.Param.ITEM_ID, "AnsweredPrayer");
                bundle7.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "AnsweredPrayer");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle7);
                Toast toast = Toast.makeText(itemView.getContext(), "Your testimony has been added!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                toastText.setTextSize(18);
                toast.show();
                dialog.dismiss();
            }
        });

    }

    /**
     * Opens the prayer dialog prefilled with name and body. OK is gated on a name of at least
     * three and a body of at least twenty characters. Submitting overwrites prayers/<uniqueId> and
     * renames the user across prayers and comments, as addComment does.
     */
    public void editPrayer(final String uniqueId, String editUsername, String editPrayerBody) {
        final Dialog dialog = new Dialog(itemView.getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prayer_prompt);
        dialog.setTitle("Edit Prayer Request");
        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);
        //Take screen width and height
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int width = (int) (itemView.getContext().getResources().getDisplayMetrics().widthPixels*0.85);
        int height = (int) (itemView.getContext().getResources().getDisplayMetrics().heightPixels*0.85);
        userView = dialog.findViewById(R.id.editName);
        prayerView = dialog.findViewById(R.id.editPrayer);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);

        //Populate text based on detected dialog
        dialogOKbutton.setText("Update Prayer Request");
        // The fields are filled before the watchers are attached, so prefilling triggers no
        // validation. The OK button keeps the state the layout gives it until the first change to
        // either field.
        userView.setText(editUsername);
        prayerView.setText(editPrayerBody);
        InputFilter[] prayerFilterArray = new InputFilter[1];
        prayerFilterArray[0] = new InputFilter.LengthFilter(1200);
        prayerView.setFilters(prayerFilterArray);

        InputFilter[] nameFilterArray = new InputFilter[1];
        nameFilterArray[0] = new InputFilter.LengthFilter(22);
        userView.setFilters(nameFilterArray);

        userView.addTextChangedListener(mNameWatcher);
        prayerView.addTextChangedListener(mPrayerWatcher);

        dialog.getWindow().setLayout(width, height);
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialogOKbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText text = dialog.findViewById(R.id.editName);
                final String username = text.getText().toString();

                text = dialog.findViewById(R.id.editPrayer);
                final String prayerBody = text.getText().toString();

                // The overwrite carries a fresh server timestamp, so an edited prayer's stored
                // creation time becomes the time of the edit.
                Map<String, String> date_created = ServerValue.TIMESTAMP;

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {

                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("prayers");
                    String replyToUser = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    Prayers prayers = new Prayers(replyToUser, username, prayerBody, uniqueId, date_created);
                    // setValue replaces the whole node, so children not carried by the Prayers
                    // object are dropped.
                    reference.child(uniqueId).setValue(prayers);

                    DatabaseReference reference2 = FirebaseDatabase.getInstance().getReference("usernames");
                    Usernames usernames = new Usernames(replyToUser, username);
                    reference2.child(replyToUser).setValue(usernames);

                    FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(replyToUser).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot d : dataSnapshot.getChildren()) {
                                d.child("username").getRef().setValue(username);
                            }
                        } @Override public void onCancelled(DatabaseError databaseError) { }
                    } ); FirebaseDatabase.getInstance().getReference("comments").orderByChild("userId").equalTo(replyToUser).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            for (DataSnapshot d : dataSnapshot.getChildren()) {
                                d.child("username").getRef().setValue(username);
                            }
                        } @Override public void onCancelled(DatabaseError databaseError) { } } );
                }
                    // Logged, toasted and dismissed whether or not a user was signed in.
                    Bundle bundle8 = new Bundle();
                    bundle8.putString(FirebaseAnalytics.Param.ITEM_ID, "EditPrayer");
                    bundle8.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EditPrayer");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle8);
                    Toast toast = Toast.makeText(itemView.getContext(), "Your prayer has been edited!", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView toastText = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                toastText.setTextSize(18);
                toast.show();
                    dialog.dismiss();
            }
        });
    }

    /**
     * Re-checks the comment dialog on each name change. A name under three characters gets an
     * error mark, and OK is enabled only when both name and comment have three or more. For
     * example, the name "ab" keeps OK disabled whatever the comment says.
     */
    private final TextWatcher mCommentNameWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (userCommentView.length() < 3) {
                userCommentView.setError("Please enter your name!");
            }
            if (commentView.length() < 3 || userCommentView.length() < 3) {
                commentOKbutton.setEnabled(false);
                commentOKbutton.setAlpha(0.3f);
            } else {
                commentOKbutton.setAlpha(1.0f);
                commentOKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }//unused

        public void afterTextChanged(Editable s) {
        }


    };


    /**
     * Same rule as the name watcher, triggered from the comment field. A key-driven change clears
     * a TextView error, and this watcher sets it again while the comment stays under three
     * characters.
     */
    private final TextWatcher mCommentWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (commentView.length() < 3) {
                commentView.setError("Please enter your comment!");
            }
            if (commentView.length() < 3 || userCommentView.length() < 3) {
                commentOKbutton.setEnabled(false);
                commentOKbutton.setAlpha(0.3f);
            } else {
                commentOKbutton.setAlpha(1.0f);
                commentOKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }//unused

        public void afterTextChanged(Editable s) {
        }


    };

    /**
     * Ten-character minimum for the testimony. For example, nine characters keep OK disabled and
     * dimmed, and the tenth enables it.
     */
    private final TextWatcher mTestimonyWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (testimonyView.length() < 10) {
                testimonyView.setError("Please enter your testimony!");
            }
            if (testimonyView.length() < 10) {
                testimonyOKbutton.setEnabled(false);
                testimonyOKbutton.setAlpha(0.3f);
            } else {
                testimonyOKbutton.setAlpha(1.0f);
                testimonyOKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }//unused

        public void afterTextChanged(Editable s) {
        }


    };


    /**
     * Name check of the edit dialog. OK needs a name of three or more and a body of twenty or more
     * characters, the same rule mPrayerWatcher applies from the other field.
     */
    private final TextWatcher mNameWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (userView.length() < 3) {
                userView.setError("Please enter your name!");
            }
            if (prayerView.length() < 20 || userView.length() < 3) {
                dialogOKbutton.setEnabled(false);
                dialogOKbutton.setAlpha(0.3f);
            } else {
                dialogOKbutton.setAlpha(1.0f);
                dialogOKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }//unused

        public void afterTextChanged(Editable s) {
        }


    };

    /**
     * For example, a 19-character body keeps OK dimmed at 0.3 even with a valid name; the 20th
     * character enables it.
     */
    private final TextWatcher mPrayerWatcher = new TextWatcher() {

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (prayerView.length() < 20) {
                prayerView.setError("Please enter your prayer!");
            }
            if (prayerView.length() < 20 || userView.length() < 3) {
                dialogOKbutton.setEnabled(false);
                dialogOKbutton.setAlpha(0.3f);
            } else {
                dialogOKbutton.setAlpha(1.0f);
                dialogOKbutton.setEnabled(true);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }//unused

        public void afterTextChanged(Editable s) {
        }


    };

    /**
     * Styles the first occurrence of subString within fullText and sets the result on textView.
     * subString must occur in fullText, since indexOf otherwise returns -1 and the span range is
     * invalid. For example, "Comments: 3" with "Comments:" styles indices 0 to 9.
     * INCLUSIVE_EXCLUSIVE lets text inserted at the span start take the style.
     */
    void setTextWithSpan(TextView textView, String fullText, String subString, StyleSpan style) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(fullText);
        int startIndex = fullText.indexOf(subString);
        ssb.setSpan(
                style,
                startIndex,
                startIndex + subString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        );
        textView.setText(ssb);
    }

    /**
     * Queues a notification as a record under notifications, holding the device token, title,
     * message, acting user and prayer id. It sends nothing itself and does not check the token.
     */
    public static void sendNotificationToUser(String user, final String message, final String title, final String prayerId, final String replyToUser) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("notifications");
        HashMap notifyMap = new HashMap<>();
        notifyMap.put("token", user);
        notifyMap.put("title", title);
        notifyMap.put("message", message);
        notifyMap.put("replyToUser", replyToUser);
        notifyMap.put("prayerId", prayerId);

        // push() gives each record its own key, so repeated events queue separate records instead
        // of overwriting one.
        ref.push().setValue(notifyMap);
    }

    /**
     * Shifts a server epoch-millisecond time by the default time zone's offset for a date derived
     * from it. It advances a calendar from local 1970-01-01 midnight by the timestamp, reads that
     * date's fields and millisecond of day, and subtracts TimeZone.getOffset for them. For
     * example, in a zone at UTC+2 the result is serverTimestamp minus 7,200,000.
     */
    public static long convertLocalTimestamp(long serverTimestamp) {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        cal.set(1970, Calendar.JANUARY, 1, 0, 0, 0);
        long t = serverTimestamp;
        // Calendar.add takes an int, so large timestamps are added in chunks
        while (t > Integer.MAX_VALUE) {
            // For example, 5,000,000,000 takes two chunks of 2,147,483,647, leaving 705,032,706
            // for the final add.
            cal.add(Calendar.MILLISECOND, Integer.MAX_VALUE);
            t -= Integer.MAX_VALUE;
        }
        cal.add(Calendar.MILLISECOND, (int)t);
        // Rebuilds the millisecond of the day, as getOffset expects. For example, 10:30:15.250
        // gives 37,815,250, well within int range.
        int miliseconds = cal.get(Calendar.MILLISECOND) + cal.get(Calendar.SECOND)*1000 + cal.get(Calendar.MINUTE)* 60 * 1000 + cal.get(Calendar.HOUR_OF_DAY)*60*60*1000;
        // With date arguments, getOffset includes daylight saving for that date, so summer and
        // winter results can differ by the daylight-saving amount.
        return serverTimestamp - tz.getOffset(cal.get(Calendar.ERA), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), miliseconds);
    }



}
