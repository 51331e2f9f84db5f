/*
 * Shows the signed-in user's profile: a list of their prayers under an active/answered tab pair,
 * six labelled counts, a weighted score, and a dialog for setting the display name. onCreate
 * disables the tabs, signs in anonymously and, on success, attaches the first list listener. It
 * separately attaches one listener for the username and one for each count node, every query
 * filtered on the same user id. Count listeners write into shared long fields, and each one
 * recomputes the whole score from all seven, so the shown score is complete once every count has
 * arrived. Tab taps swap the single listener held in listListeners, and onDestroy empties both
 * listener sets.
 */
package com.fenvidex.sharemyprayer;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ProfileActivity extends AppCompatActivity {

    /**
     * Labels for the counts and the score; each stays as laid out until its listener first fires
     * and sets its text and makes it visible.
     */
    TextView mPrayers;
    TextView mPrayersPrayed;
    TextView mPrayersShared;
    TextView mPrayersCommented;
    TextView mPrayersAnswered;
    TextView mPrayersReported;
    TextView mWarriorScore;
    TextView mYourProfile;
    ImageView mEditUsername;
    /**
     * The two tabs double as toggles: setSelected marks the current one, and the click handlers
     * below keep exactly one of them selected.
     */
    TextView activePrayers;
    TextView answeredPrayers;
    /**
     * Shown instead of the list when a load returns no rows or fails; the tab handlers set its
     * text to match the tab.
     */
    TextView noPrayers;
    /** The shown list's listener, replaced on each tab tap, and the name and count listeners. */
    final Listeners listListeners = new Listeners();
    final Listeners listeners = new Listeners();

    /**
     * Latest child count for each node, each written only by its own listener below; every score
     * recomputation reads all seven, so a count whose listener has not fired yet contributes 0.
     */
    long countPrayers = 0;
    long countPrayersPrayed = 0;
    long countPrayersShared = 0;
    long countPrayersCommented = 0;
    long countPrayersAnswered = 0;
    long countPrayersReported = 0;
    long countPrayersHidden = 0;

    /**
     * userView and dialogOKbutton point at the views of the most recently opened name dialog, and
     * mNameWatcher works through these fields; cleanUsername holds the last loaded name, or ""
     * when none was found.
     */
    EditText userView;
    Button dialogOKbutton;
    String cleanUsername;

    FirebaseAuth mAuth;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        noPrayers = findViewById(R.id.no_prayers);

        mPrayers = findViewById(R.id.prayers);
        mPrayersPrayed = findViewById(R.id.prayers_prayed);
        mPrayersShared = findViewById(R.id.prayers_shared);
        mPrayersCommented = findViewById(R.id.prayers_commented);
        mPrayersAnswered = findViewById(R.id.prayers_answered);
        mPrayersReported = findViewById(R.id.prayers_reported);
        mWarriorScore = findViewById(R.id.warrior_score);
        mYourProfile = findViewById(R.id.your_profile);
        mEditUsername = findViewById(R.id.edit_your_profile);

        activePrayers = findViewById(R.id.active_prayers);
        activePrayers.setSelected(true);
        answeredPrayers = findViewById(R.id.answered_prayers);
        answeredPrayers.setSelected(false);


        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // The id is read once here and captured by every query and listener in this method,
        // including the ones that run after the anonymous sign-in completes.
        FirebaseUser curUser = FirebaseAuth.getInstance().getCurrentUser();
        String userId = curUser.getUid();

        // Active tab: marks itself selected, shows the spinner and replaces the list listener with
        // one on the user's prayers; the spinner stays up until onDataChange or showListError
        // hides it.
        activePrayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activePrayers.setSelected(true);
                answeredPrayers.setSelected(false);

                ProgressBar mSpinnerPB = findViewById(R.id.progressBar4);
                mSpinnerPB.setVisibility(View.VISIBLE);

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // With orderByChild, matches are ordered by key when their userId is equal, so
                    // limitToLast(100) keeps the 100 matches with the highest keys. The listener
                    // stays attached and rebuilds the adapter on every later change to the matched
                    // prayers, until another tab is tapped or the screen closes.
                    listListeners.removeAll();
                    listListeners.add(FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(userId).limitToLast(100), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Each delivery carries the full current set of matches, so the list
                            // is rebuilt from it rather than patched.
                            Iterator<DataSnapshot> prayers = dataSnapshot.getChildren().iterator();

                            RecyclerView recyclerView = findViewById(R.id.prayerList);
                            recyclerView.getItemAnimator().setAddDuration(1250);

                            int i = 0;
                            List<PrayerListItem> prayerListItems = new ArrayList<>();

                            while (prayers.hasNext()) {
                                DataSnapshot prayerSnapshot = prayers.next();

                                PrayerListItem prayerListItem = new PrayerListItem();
                                Prayers prayer = prayerSnapshot.getValue(Prayers.class);
                                prayerListItem.setUniqueId(prayer.getUniqueId());
                                prayerListItem.setPrayer(prayer.getPrayer());
                                prayerListItem.setUsername(prayer.getUsername());
                                prayerListItem.setTimestamp(prayer.getTimestamp());
                                prayerListItem.setUserId(prayer.getUserId());
                                prayerListItem.setTestimony("false");
                                // Inserting at index 0 reverses the key order the query returns,
                                // so the highest key comes first; keys k1, k2, k3 arrive in that
                                // order and end up listed as k3, k2, k1.
                                prayerListItems.add(0, prayerListItem);
                                i++;
                            }
                            // i counts the rows added; with zero rows the tab's empty message
                            // replaces the list, otherwise the message is hidden.
                            if (i == 0) {
                                noPrayers.setText("You don't have any active prayers.");
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }

                            ProgressBar mSpinnerPB = findViewById(R.id.progressBar4);
                            mSpinnerPB.setVisibility(View.INVISIBLE);

                            // A new layout manager and a new adapter are set on every delivery, so
                            // the RecyclerView is rebuilt from scratch each time the matched
                            // prayers change.
                            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(new MyAdapter(prayerListItems));

                            // The event is logged inside onDataChange, so it is sent on the tap's
                            // first load and again on each later change while this listener stays
                            // attached.
                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "TapProfileActivePrayers");
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapProfileActivePrayers");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showListError();
                        }
                    });
                }
            }
        });

        // Answered tab: mirrors the active tab, but queries prayers_answered, uses its own empty
        // message and analytics id, and flags each row as a testimony.
        answeredPrayers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activePrayers.setSelected(false);
                answeredPrayers.setSelected(true);

                ProgressBar mSpinnerPB = findViewById(R.id.progressBar4);
                mSpinnerPB.setVisibility(View.VISIBLE);

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    listListeners.removeAll();
                    listListeners.add(FirebaseDatabase.getInstance().getReference("prayers_answered").orderByChild("userId").equalTo(userId).limitToLast(100), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Iterator<DataSnapshot> prayers = dataSnapshot.getChildren().iterator();

                            RecyclerView recyclerView = findViewById(R.id.prayerList);
                            recyclerView.getItemAnimator().setAddDuration(1250);

                            int i = 0;
                            List<PrayerListItem> prayerListItems = new ArrayList<>();

                            while (prayers.hasNext()) {
                                DataSnapshot prayerSnapshot = prayers.next();

                                PrayerListItem prayerListItem = new PrayerListItem();
                                Prayers prayer = prayerSnapshot.getValue(Prayers.class);
                                prayerListItem.setUniqueId(prayer.getUniqueId());
                                prayerListItem.setPrayer(prayer.getPrayer());
                                prayerListItem.setUsername(prayer.getUsername());
                                prayerListItem.setTimestamp(prayer.getTimestamp());
                                prayerListItem.setUserId(prayer.getUserId());
                                // Rows from prayers_answered carry testimony "true", while rows
                                // from prayers carry "false"; the adapter receives this flag on
                                // each item.
                                prayerListItem.setTestimony("true");
                                prayerListItems.add(0, prayerListItem);
                                i++;
                            }
                            if (i == 0) {
                                noPrayers.setText("You don't have any answered prayers.");
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }

                            ProgressBar mSpinnerPB = findViewById(R.id.progressBar4);
                            mSpinnerPB.setVisibility(View.INVISIBLE);

                            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(new MyAdapter(prayerListItems));

                            Bundle params = new Bundle();
                            params.putString(FirebaseAnalytics.Param.ITEM_ID, "TapProfileAnsweredPrayers");
                            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapProfileAnsweredPrayers");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showListError();
                        }
                    });
                }
            }
        });

        // Until the first list load finishes, both tabs are unclickable and light grey, so no tap
        // can start a second list listener while the initial one is being set up.
        answeredPrayers.setClickable(false);
        activePrayers.setClickable(false);
        answeredPrayers.setTextColor(Color.LTGRAY);
        activePrayers.setTextColor(Color.LTGRAY);

        // Passing the activity scopes this completion callback to it. Everything the list needs
        // starts from here: the first list listener is attached only after sign-in succeeds.
        mAuth.signInAnonymously().addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Emptying the list set before adding keeps at most one list listener
                    // attached, the same rule the tab handlers follow.
                    listListeners.removeAll();
                    listListeners.add(FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(userId).limitToLast(100), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            Iterator<DataSnapshot> prayers = dataSnapshot.getChildren().iterator();

                            RecyclerView recyclerView = findViewById(R.id.prayerList);
                            recyclerView.getItemAnimator().setAddDuration(1250);

                            int i = 0;
                            List<PrayerListItem> prayerListItems = new ArrayList<>();

                            while (prayers.hasNext()) {
                                DataSnapshot prayerSnapshot = prayers.next();

                                PrayerListItem prayerListItem = new PrayerListItem();
                                Prayers prayer = prayerSnapshot.getValue(Prayers.class);
                                prayerListItem.setUniqueId(prayer.getUniqueId());
                                prayerListItem.setPrayer(prayer.getPrayer());
                                prayerListItem.setUsername(prayer.getUsername());
                                prayerListItem.setTimestamp(prayer.getTimestamp());
                                prayerListItem.setUserId(prayer.getUserId());
                                prayerListItem.setTestimony("false");
                                prayerListItems.add(0, prayerListItem);
                                i++;
                            }
                            // Unlike the tab handlers, this first load does not set the empty
                            // message's text, so the view keeps whatever text it already holds.
                            if (i == 0) {
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }

                            ProgressBar mSpinnerPB = findViewById(R.id.progressBar4);
                            mSpinnerPB.setVisibility(View.INVISIBLE);

                            recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            recyclerView.setNestedScrollingEnabled(false);
                            recyclerView.setAdapter(new MyAdapter(prayerListItems));

                            // Only here, after the first successful load, and in showListError do
                            // the tabs become clickable and turn black again.
                            answeredPrayers.setClickable(true);
                            activePrayers.setClickable(true);
                            answeredPrayers.setTextColor(Color.BLACK);
                            activePrayers.setTextColor(Color.BLACK);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showListError();
                        }
                    });
                } else {
                    // On a failed sign-in only this centred toast appears; no list listener is
                    // attached, and the tabs stay disabled and grey.
                    Toast toast = Toast.makeText(getApplicationContext(), "Unable to connect to database!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    // The toast's root view is taken as a ViewGroup whose first child is its
                    // message TextView, which is enlarged to 18 before the toast is shown.
                    TextView v = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                    v.setTextSize(18);
                    toast.show();
                }
            }
        });

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Name listener: it stays attached, so it fires again after the dialog saves a name,
            // and the title and edit icon then update without reopening the screen.
            listeners.add(FirebaseDatabase.getInstance().getReference("usernames").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Iterator<DataSnapshot> usernames = dataSnapshot.getChildren().iterator();
                    Usernames unames = new Usernames();
                    String profileTitle = "Your profile ";
                    cleanUsername = "";
                    // If several username children match, the loop keeps the last one's name; with
                    // none, profileTitle and cleanUsername keep their defaults.
                    while (usernames.hasNext()) {
                        DataSnapshot snapshot = usernames.next();
                        unames = snapshot.getValue(Usernames.class);
                        profileTitle = "Your profile " + unames.getUsername();
                        cleanUsername = unames.getUsername();
                    }

                    mYourProfile.setText(profileTitle);

                    // With no stored name, or with a stored empty name, the title is "Your profile
                    // " with nothing after it, and the name dialog opens on its own, pre-filled
                    // with "".
                    if (profileTitle.equals("Your profile ")) {
                        editUsername(userId, "");
                    } else {
                        mEditUsername.setVisibility(View.VISIBLE);
                        // Each delivery sets a fresh click listener that replaces the old one. It
                        // reads cleanUsername when tapped, so the dialog is pre-filled with the
                        // latest loaded name.
                        mEditUsername.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                editUsername(userId, cleanUsername);
                            }
                        });
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }


        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Count listener for the user's prayers; it also displays the score. Sibling listeners
            // below follow the same pattern, each for its own node.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayers = dataSnapshot.getChildrenCount();
                    mPrayers.requestLayout();
                    mPrayers.setText("Active Prayers: " + countPrayers);
                    mPrayers.setVisibility(View.VISIBLE);
                    // Score weights: active 5, prayed 1, shared 3, commented 2, answered 10,
                    // reported 3, hidden -10. For example, 2 active, 4 prayed, 1 shared, 3
                    // commented, 1 answered, 0 reported and 1 hidden give 10+4+3+6+10+0-10 = 23.
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts entries in prayers_prayed_new for this user; a change here refreshes only
            // this label and the score.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers_prayed_new").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersPrayed = dataSnapshot.getChildrenCount();
                    mPrayersPrayed.requestLayout();
                    mPrayersPrayed.setText("Prayed Prayers: " + countPrayersPrayed);
                    mPrayersPrayed.setVisibility(View.VISIBLE);
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts entries in prayers_shared_new for this user; the score formula is repeated
            // verbatim, so any weight change must be made in all seven listeners.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers_shared_new").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersShared = dataSnapshot.getChildrenCount();
                    mPrayersShared.requestLayout();
                    mPrayersShared.setText("Shared Prayers: " + countPrayersShared);
                    mPrayersShared.setVisibility(View.VISIBLE);
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts entries in prayers_commented_new for this user, each worth 2 points in the
            // score.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers_commented_new").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersCommented = dataSnapshot.getChildrenCount();
                    mPrayersCommented.requestLayout();
                    mPrayersCommented.setText("Commented Prayers: " + countPrayersCommented);
                    mPrayersCommented.setVisibility(View.VISIBLE);
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts the user's entries in prayers_answered, shown as "Testimonies". This is the
            // same node the answered tab lists, but without the 100-row limit.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers_answered").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersAnswered = dataSnapshot.getChildrenCount();
                    mPrayersAnswered.requestLayout();
                    mPrayersAnswered.setText("Testimonies: " + countPrayersAnswered);
                    mPrayersAnswered.setVisibility(View.VISIBLE);
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts the user's entries in reports_unique, each worth 3 points in the score.
            listeners.add(FirebaseDatabase.getInstance().getReference("reports_unique").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersReported = dataSnapshot.getChildrenCount();
                    mPrayersReported.requestLayout();
                    mPrayersReported.setText("Reported Prayers: " + countPrayersReported);
                    mPrayersReported.setVisibility(View.VISIBLE);
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Hidden prayers get no label of their own; they only lower the score, by 10 each, and
            // can push it below zero.
            listeners.add(FirebaseDatabase.getInstance().getReference("prayers_hidden").orderByChild("userId").equalTo(userId), new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    countPrayersHidden = dataSnapshot.getChildrenCount();
                    long warriorScore = countPrayers * 5;
                    warriorScore = warriorScore + (countPrayersPrayed);
                    warriorScore = warriorScore + (countPrayersShared * 3);
                    warriorScore = warriorScore + (countPrayersCommented * 2);
                    warriorScore = warriorScore + (countPrayersAnswered * 10);
                    warriorScore = warriorScore + (countPrayersReported * 3);
                    warriorScore = warriorScore + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + warriorScore);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties both listener sets when the activity is destroyed, so their callbacks no longer
        // reach this activity's views after it is gone.
        listListeners.removeAll();
        listeners.removeAll();
    }

    /** A failed list read frees the tabs and says why the list is empty. */
    void showListError() {
        // Looked up again here rather than reusing the tab handlers' local spinner references,
        // since those exist only inside each handler.
        findViewById(R.id.progressBar4).setVisibility(View.INVISIBLE);
        noPrayers.setText("Unable to connect to database!");
        noPrayers.setVisibility(View.VISIBLE);
        answeredPrayers.setClickable(true);
        activePrayers.setClickable(true);
        answeredPrayers.setTextColor(Color.BLACK);
        activePrayers.setTextColor(Color.BLACK);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Any menu item, the toolbar's up arrow included, closes the screen; returning true marks
        // the selection as handled.
        finish();
        return true;
    }


// functions

    public void editUsername(final String userId, String defaultText) {

        // Builds and shows the name dialog, pre-filled with defaultText. On OK it stores the name
        // under usernames/userId and copies it into the username field of every prayer and comment
        // by this user. The activity's userView and dialogOKbutton fields are pointed at this
        // dialog's views, which is what lets mNameWatcher reach them.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.username_prompt);

        dialog.setTitle("Edit Username");

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);

        // A transparent window background lets the layout's own shape show at the dialog's edges.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The dialog is sized from the screen: on a 1080 by 2000 pixel display it gets 918 by 800
        // pixels, applied to the window before it is shown.
        int width= (int)(getApplicationContext().getResources().getDisplayMetrics().widthPixels*0.85);
        int height= (int)(getApplicationContext().getResources().getDisplayMetrics().heightPixels*0.4);

        userView = dialog.findViewById(R.id.editName);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);

        // The default text is set before the watcher is attached, so setting it does not trigger
        // the watcher; the explicit length check below covers that first state instead.
        userView.setText(defaultText);

        // Names are capped at 22 characters as they are typed or pasted.
        InputFilter[] filters = new InputFilter[]{new InputFilter.LengthFilter(22)};
        userView.setFilters(filters);
        userView.addTextChangedListener(mNameWatcher);

        // Fewer than 3 characters, an empty default included, dims and disables OK and shows an
        // error on the field; the same rule is reapplied on every edit by mNameWatcher.
        if (userView.length() < 3) {
            dialogOKbutton.setAlpha(.3f);
            dialogOKbutton.setEnabled(false);
            userView.setError("Please enter your name!");
        } else {
            dialogOKbutton.setAlpha(1f);
            dialogOKbutton.setEnabled(true);
        }

        dialog.getWindow().setLayout(width, height);

        // The dialog is not shown over an activity that is already closing, for example when the
        // name listener fires during shutdown.
        if (!isFinishing()) {
            dialog.show();
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialogOKbutton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The name is read from the dialog's own field at tap time, so it reflects the
                // latest edit.
                EditText username = dialog.findViewById(R.id.editName);
                final String usernameText = username.getText().toString();

                // The name record is keyed by the user id, so saving again overwrites it in place
                // rather than adding a second entry for the same user.
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("usernames");
                    Usernames data = new Usernames(userId, usernameText);
                    mDatabase.child(userId).setValue(data);
                    // One-shot read of every prayer by this user, each one's username field
                    // overwritten with the new name; these writes happen after the read returns,
                    // after the dialog has closed.
                    FirebaseDatabase.getInstance().getReference("prayers").orderByChild("userId").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            for (DataSnapshot child : snapshot.getChildren()) {
                                DatabaseReference usernameRef= child.child("username").getRef();
                                usernameRef.setValue(usernameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
                    // Comments get the same one-shot rewrite as prayers, so names shown on
                    // existing comments also change.
                    FirebaseDatabase.getInstance().getReference("comments").orderByChild("userId").equalTo(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            for (DataSnapshot child : snapshot.getChildren()) {
                                DatabaseReference usernameRef= child.child("username").getRef();
                                usernameRef.setValue(usernameText);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                        }
                    });
                }

                // The analytics event, the toast and the dismissal run right after the writes are
                // started, without waiting for them, and also run when no user is signed in.
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "EditProfileName");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "EditProfileName");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                Toast toast = Toast.makeText(getApplicationContext(),"Your name has been edited!",Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView v1 = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                v1.setTextSize(18);
                toast.show();

                dialog.dismiss();

            }

        });

    }

    /**
     * Shared by every dialog this activity opens. It acts through userView and dialogOKbutton, so
     * it always updates the most recently opened dialog, and it needs editUsername to set those
     * fields before any text changes.
     */
    private final TextWatcher mNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Same 3-character rule as at dialog creation. Typing "Jo" (2 characters) keeps OK
            // dimmed at 0.3 alpha and disabled; a third character re-enables it at full alpha.
            if (userView.length() < 3) {
                dialogOKbutton.setAlpha(.3f);
                dialogOKbutton.setEnabled(false);
                userView.setError("Please enter your name!");
            } else {
                dialogOKbutton.setAlpha(1f);
                dialogOKbutton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) { }
    };

}
