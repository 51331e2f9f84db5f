/*
 * Shows one user's profile screen with four parts: a username header, a tab-switched list of up to
 * 50 of that user's active or answered prayers, several activity counts read from separate
 * database paths, and a weighted score built from those counts. The user id comes from the
 * launching intent and keys every query. onCreate wires the two tab handlers, greys both tabs,
 * starts anonymous sign-in whose success loads the active list, and attaches one live listener per
 * count. List listeners live in listListeners and are swapped on each tab tap, while count
 * listeners live in listeners until onDestroy removes both sets. The seven count listeners share
 * the count fields, and each one recomputes the score from all of them.
 */
package com.fenvidex.sharemyprayer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps its state in fields so that asynchronous database callbacks can read values written by
 * other callbacks, such as the username and the seven counts.
 */
public class ShowProfileActivity extends AppCompatActivity {

    /**
     * Latest child counts from the seven queried paths. Each starts at 0 and is overwritten only
     * by its own listener, so the score uses 0 for any path whose data has not arrived yet.
     */
    long countPrayers = 0;
    long countPrayersPrayed = 0;
    long countPrayersShared = 0;
    long countPrayersCommented = 0;
    long countPrayersAnswered = 0;
    long countPrayersReported = 0;
    long countPrayersHidden = 0;

    /**
     * Name used in the header and in the empty-list messages. It is written only by the one-time
     * username read, so any text built before that read returns contains an empty name.
     */
    String thisUsername;
    TextView answeredPrayers;
    /**
     * One message line, reused for the empty-list text of either tab and for the read-error text
     * from showListError.
     */
    TextView noPrayers;
    TextView activePrayers;
    TextView mPrayers;
    TextView mUserProfile;
    TextView mPrayersPrayed;
    TextView mPrayersShared;
    TextView mPrayersCommented;
    TextView mPrayersAnswered;
    TextView mPrayersReported;
    TextView mWarriorScore;
    /** The shown list's listener, replaced on each tab tap, and the count listeners. */
    final Listeners listListeners = new Listeners();
    final Listeners listeners = new Listeners();

    /**
     * Used only to log the tab events from inside the two tab list listeners.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_profile);

        noPrayers = findViewById(R.id.no_user_prayers);
        mPrayers = findViewById(R.id.prayers);
        mPrayersPrayed = findViewById(R.id.prayers_prayed);
        mPrayersShared = findViewById(R.id.prayers_shared);
        mPrayersCommented = findViewById(R.id.prayers_commented);
        mPrayersAnswered = findViewById(R.id.prayers_answered);
        mPrayersReported = findViewById(R.id.prayers_reported);
        mWarriorScore = findViewById(R.id.warrior_score);
        mUserProfile = findViewById(R.id.user_profile);
        activePrayers = findViewById(R.id.active_prayers);
        // The active tab starts selected, matching the list that the sign-in callback loads first.
        activePrayers.setSelected(true);
        answeredPrayers = findViewById(R.id.answered_prayers);
        answeredPrayers.setSelected(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        Intent intent = getIntent();
        // Id of the profile being shown; the username lookup and every query below filter or look
        // up by it, so the launching code must put a USER_ID extra in the intent.
        String userId = intent.getStringExtra("USER_ID");

        thisUsername = "";

        DatabaseReference databaseReferenceUsername = FirebaseDatabase.getInstance().getReference().child("usernames").child(userId);
        // Read once, not kept live, so a later change to the stored username does not update this
        // screen while it is open.
        databaseReferenceUsername.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // Maps the node onto Usernames and takes its username for the header and messages.
                Usernames usernames = dataSnapshot.getValue(Usernames.class);
                thisUsername = usernames.getUsername();
                mUserProfile.setText("Profile of " + thisUsername);
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });

        // Active-tab handler. It greys and disables both tabs until the new list arrives or fails,
        // so a second tap cannot start another query mid-load; the list listeners' onDataChange
        // and showListError re-enable them.
        activePrayers.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                activePrayers.setSelected(true);
                answeredPrayers.setSelected(false);
                answeredPrayers.setClickable(false);
                activePrayers.setClickable(false);
                answeredPrayers.setTextColor(Color.LTGRAY);
                activePrayers.setTextColor(Color.LTGRAY);

                ProgressBar pBar = findViewById(R.id.progressBar4);
                // The spinner stays visible until onDataChange or showListError hides it again.
                pBar.setVisibility(View.VISIBLE);

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    DatabaseReference prayersRef = FirebaseDatabase.getInstance().getReference("prayers");
                    // Selects children whose userId equals the profile id and keeps the last 50 in
                    // the query's order. The count query for the same path has no limit, so Active
                    // Prayers can show a larger number than the rows listed.
                    Query prayersQueryRef = prayersRef.orderByChild("userId").equalTo(userId).limitToLast(50);
                    // removeAll must run before add, since the reverse order would drop the
                    // listener just added. Clearing first also stops the other tab's listener from
                    // overwriting this list when its data changes.
                    listListeners.removeAll();
                    listListeners.add(prayersQueryRef, new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // The snapshot holds every matching child at once, and the whole list
                            // is rebuilt from it on each change.
                            Iterator<DataSnapshot> items = dataSnapshot.getChildren().iterator();

                            RecyclerView recyclerView = findViewById(R.id.prayerList);
                            // Slows item-add animations to 1250 ms. It is set on each update
                            // because the same RecyclerView is reused for every list.
                            recyclerView.getItemAnimator().setAddDuration(1250);
                            int prayerCount = 0;
                            List<PrayerListItem> prayerListItems = new ArrayList<PrayerListItem>();

                            while (items.hasNext()) {

                                DataSnapshot item = items.next();
                                PrayerListItem prayerListItem = new PrayerListItem();
                                // Each child is mapped onto Prayers and copied field by field into
                                // a PrayerListItem, the item type that MyAdapter is built from.
                                Prayers prayer = item.getValue(Prayers.class);
                                prayerListItem.setUniqueId(prayer.getUniqueId());
                                prayerListItem.setPrayer(prayer.getPrayer());
                                prayerListItem.setUsername(prayer.getUsername());
                                prayerListItem.setTimestamp(prayer.getTimestamp());
                                prayerListItem.setUserId(prayer.getUserId());
                                // Rows from prayers carry "false" in this field, and rows from
                                // prayers_answered carry "true". The value passes through to the
                                // adapter unchanged.
                                prayerListItem.setTestimony("false");
                                // Inserting at index 0 reverses the query order. Children that
                                // arrive as A, B, C are shown as C, B, A, so the last child of the
                                // limited range ends up at the top.
                                prayerListItems.add(0, prayerListItem);
                                prayerCount++;

                            }

                            // Zero means no child matched the filter. The message uses
                            // thisUsername as it stands at this moment, which may still be empty.
                            if (prayerCount == 0) {
                                noPrayers.setText(thisUsername + " have no active prayers.");
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }

                            ProgressBar pBar = findViewById(R.id.progressBar4);
                            pBar.setVisibility(View.INVISIBLE);

                            // A fresh layout manager and adapter are set on every update, so the
                            // whole list is rebound instead of being changed item by item.
                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                            RecyclerView.Adapter adapter = new MyAdapter(prayerListItems);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);

                            answeredPrayers.setClickable(true);
                            activePrayers.setClickable(true);
                            answeredPrayers.setTextColor(Color.BLACK);
                            activePrayers.setTextColor(Color.BLACK);

                            // The listener runs on every later change too, until another tab is
                            // tapped, so the event is logged on each update, not only on the tap.
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapShowProfileActivePrayers");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapShowProfileActivePrayers");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        }
                        @Override // failed to read value
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            showListError();
                        }
                    });
                }
            } // end onClick

        });

        // Mirrors the active-tab handler but reads prayers_answered and selects this tab. Both
        // handlers share listListeners, so whichever tab was tapped last owns the list.
        answeredPrayers.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view) {
                activePrayers.setSelected(false);
                answeredPrayers.setSelected(true);
                answeredPrayers.setClickable(false);
                activePrayers.setClickable(false);
                answeredPrayers.setTextColor(Color.LTGRAY);
                activePrayers.setTextColor(Color.LTGRAY);

                ProgressBar pBar = findViewById(R.id.progressBar4);
                pBar.setVisibility(View.VISIBLE);

                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    // Answered prayers are read from their own path, which the Testimonies count
                    // below also queries without a limit.
                    DatabaseReference prayersRef = FirebaseDatabase.getInstance().getReference("prayers_answered");
                    Query prayersQueryRef = prayersRef.orderByChild("userId").equalTo(userId).limitToLast(50);
                    listListeners.removeAll();
                    listListeners.add(prayersQueryRef, new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            Iterator<DataSnapshot> items = dataSnapshot.getChildren().iterator();

                            RecyclerView recyclerView = findViewById(R.id.prayerList);
                            recyclerView.getItemAnimator().setAddDuration(1250);
                            int prayerCount = 0;
                            List<PrayerListItem> prayerListItems = new ArrayList<PrayerListItem>();

                            while (items.hasNext()) {

                                DataSnapshot item = items.next();
                                PrayerListItem prayerListItem = new PrayerListItem();
                                Prayers prayer = item.getValue(Prayers.class);
                                prayerListItem.setUniqueId(prayer.getUniqueId());
                                prayerListItem.setPrayer(prayer.getPrayer());
                                prayerListItem.setUsername(prayer.getUsername());
                                prayerListItem.setTimestamp(prayer.getTimestamp());
                                prayerListItem.setUserId(prayer.getUserId());
                                // This is the only field in which the rows built here differ from
                                // those built by the active tab.
                                prayerListItem.setTestimony("true");
                                prayerListItems.add(0, prayerListItem);
                                prayerCount++;

                            }

                            if (prayerCount == 0) {
                                noPrayers.setText(thisUsername + " have no answered prayers.");
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }

                            ProgressBar pBar = findViewById(R.id.progressBar4);
                            pBar.setVisibility(View.INVISIBLE);

                            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                            RecyclerView.Adapter adapter = new MyAdapter(prayerListItems);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.setAdapter(adapter);

                            answeredPrayers.setClickable(true);
                            activePrayers.setClickable(true);
                            answeredPrayers.setTextColor(Color.BLACK);
                            activePrayers.setTextColor(Color.BLACK);

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapShowProfileAnsweredPrayers");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapShowProfileAnsweredPrayers");
                            // Logged on every update of this listener, under its own item id, the
                            // same way the active tab logs its event.
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        }
                        @Override // failed to read value
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            showListError();
                        }
                    });
                }
            } // end onClick

        });

        // Both tabs start greyed and disabled. They become usable once the first list read from
        // the sign-in callback returns or fails.
        answeredPrayers.setClickable(false);
        activePrayers.setClickable(false);
        answeredPrayers.setTextColor(Color.LTGRAY);
        activePrayers.setTextColor(Color.LTGRAY);

        // Sign-in runs asynchronously, and the initial active list is loaded from its callback.
        // The listener is bound to this activity, so it is removed when the activity stops.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        if (task.isSuccessful()) {
                            DatabaseReference prayersRef = FirebaseDatabase.getInstance().getReference("prayers");
                            Query prayersQueryRef = prayersRef.orderByChild("userId").equalTo(userId).limitToLast(50);
                            listListeners.removeAll();
                            // Same query and row building as the active tab, but with no analytics
                            // event, so the automatic first load is not logged as a tap.
                            listListeners.add(prayersQueryRef, new ValueEventListener() {
                                @Override
                                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                    Iterator<DataSnapshot> items = dataSnapshot.getChildren().iterator();

                                    RecyclerView recyclerView = findViewById(R.id.prayerList);
                                    recyclerView.getItemAnimator().setAddDuration(1250);
                                    int prayerCount = 0;
                                    List<PrayerListItem> prayerListItems = new ArrayList<PrayerListItem>();

                                    while (items.hasNext()) {

                                        DataSnapshot item = items.next();
                                        PrayerListItem prayerListItem = new PrayerListItem();
                                        Prayers prayer = item.getValue(Prayers.class);
                                        prayerListItem.setUniqueId(prayer.getUniqueId());
                                        prayerListItem.setPrayer(prayer.getPrayer());
                                        prayerListItem.setUsername(prayer.getUsername());
                                        prayerListItem.setTimestamp(prayer.getTimestamp());
                                        prayerListItem.setUserId(prayer.getUserId());
                                        prayerListItem.setTestimony("false");
                                        prayerListItems.add(0, prayerListItem);
                                        prayerCount++;

                                    }

                                    if (prayerCount == 0) {
                                        noPrayers.setText(thisUsername + " has no active prayers.");
                                        noPrayers.setVisibility(View.VISIBLE);
                                    } else {
                                        noPrayers.setVisibility(View.GONE);
                                    }

                                    ProgressBar pBar = findViewById(R.id.progressBar4);
                                    pBar.setVisibility(View.INVISIBLE);

                                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
                                    RecyclerView.Adapter adapter = new MyAdapter(prayerListItems);
                                    recyclerView.setLayoutManager(layoutManager);
                                    recyclerView.setAdapter(adapter);

                                    answeredPrayers.setClickable(true);
                                    activePrayers.setClickable(true);
                                    answeredPrayers.setTextColor(Color.BLACK);
                                    activePrayers.setTextColor(Color.BLACK);

                                }
                                @Override // failed to read value
                                public void onCancelled(@NonNull DatabaseError databaseError) {
                                    showListError();
                                }
                            });

                        } else {
                            // Sign-in failed, so no list listener is attached here, and a long
                            // toast is centered on screen instead.
                            Toast toast = Toast.makeText(getApplicationContext(), "Unable to connect to database!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            // Enlarges the text by treating the toast view's first child as its
                            // TextView, which depends on the default toast layout.
                            TextView textView = (TextView) ((ViewGroup) toast.getView()).getChildAt(0);
                            textView.setTextSize(18);
                            toast.show();
                        }
                    }
                });
        // These blocks run right after sign-in starts, not from its callback. The count listeners
        // are therefore attached only if the auth instance already has a user at this point.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers");
            // No limit here, so the count covers every matching child, unlike the 50-row list.
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    // getChildrenCount counts the direct children of the filtered snapshot, which
                    // is one per matching record.
                    countPrayers = dataSnapshot.getChildrenCount();
                    mPrayers.requestLayout();
                    mPrayers.setText("Active Prayers: " + countPrayers);
                    mPrayers.setVisibility(View.VISIBLE);

                    // Weighted score. Example: counts of 2 prayers, 4 prayed, 1 shared, 3
                    // commented, 1 answered, 0 reported and 1 hidden give 10 + 4 + 3 + 6 + 10 + 0
                    // - 10 = 23. Hidden records make it drop and can take it below zero.
                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Each count listener writes only its own field and then recomputes the whole score.
            // The final value therefore does not depend on the order in which the seven reads
            // arrive.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers_prayed_new");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersPrayed = dataSnapshot.getChildrenCount();
                    mPrayersPrayed.requestLayout();
                    mPrayersPrayed.setText("Prayers Prayed: " + countPrayersPrayed);
                    mPrayersPrayed.setVisibility(View.VISIBLE);

                    // The same formula appears in all seven count listeners, so a changed weight
                    // must be changed in each of them or the shown score will depend on which
                    // count updated last.
                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Each shared record adds 3 to the score.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers_shared_new");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersShared = dataSnapshot.getChildrenCount();
                    mPrayersShared.requestLayout();
                    mPrayersShared.setText("Prayers Shared: " + countPrayersShared);
                    mPrayersShared.setVisibility(View.VISIBLE);

                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Each comment record adds 2 to the score.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers_commented_new");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersCommented = dataSnapshot.getChildrenCount();
                    mPrayersCommented.requestLayout();
                    mPrayersCommented.setText("Prayers Commented: " + countPrayersCommented);
                    mPrayersCommented.setVisibility(View.VISIBLE);

                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Counts prayers_answered, which the label calls testimonies. Each one adds 10,
            // the largest positive weight.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers_answered");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersAnswered = dataSnapshot.getChildrenCount();
                    mPrayersAnswered.requestLayout();
                    mPrayersAnswered.setText("Testimonies: " + countPrayersAnswered);
                    mPrayersAnswered.setVisibility(View.VISIBLE);

                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // Records in reports_unique with this userId are counted here. Each adds 3 to the
            // score, the same weight as a share.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("reports_unique");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersReported = dataSnapshot.getChildrenCount();
                    mPrayersReported.requestLayout();
                    mPrayersReported.setText("Reported Prayers: " + countPrayersReported);
                    mPrayersReported.setVisibility(View.VISIBLE);

                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            // prayers_hidden has no label of its own, and its count only lowers the score, by 10
            // per record. For example, with every other count at 0, two hidden records show a
            // score of -20.
            DatabaseReference databaseReferenceNumPrayers = FirebaseDatabase.getInstance().getReference("prayers_hidden");
            Query queryNumPrayers = databaseReferenceNumPrayers.orderByChild("userId").equalTo(userId);
            listeners.add(queryNumPrayers, new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                    countPrayersHidden = dataSnapshot.getChildrenCount();

                    long score = (countPrayers * 5) + (countPrayersPrayed * 1) + (countPrayersShared * 3) + (countPrayersCommented * 2) + (countPrayersAnswered * 10) + (countPrayersReported * 3) + (countPrayersHidden * -10);
                    mWarriorScore.requestLayout();
                    mWarriorScore.setText("Prayer Warrior Score: " + score);
                    mWarriorScore.setVisibility(View.VISIBLE);
                }
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {}
            });
        }

    } // onCreate

    /**
     * Detaches the list listener and every count listener, so none of them runs against the views
     * of a destroyed activity. The username read needs no removal because a single-value listener
     * is detached after its one delivery.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        listListeners.removeAll();
        listeners.removeAll();
    }

    /** A failed list read frees the tabs and says why the list is empty. */
    void showListError() {
        // Called from each list listener's onCancelled. It leaves the RecyclerView untouched, so
        // rows from an earlier successful read stay on screen under the error text.
        findViewById(R.id.progressBar4).setVisibility(View.INVISIBLE);
        noPrayers.setText("Unable to connect to database!");
        noPrayers.setVisibility(View.VISIBLE);
        answeredPrayers.setClickable(true);
        activePrayers.setClickable(true);
        answeredPrayers.setTextColor(Color.BLACK);
        activePrayers.setTextColor(Color.BLACK);
    }

    /**
     * The toolbar up arrow goes back the same way the back key does, and returning true marks the
     * event as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        super.onBackPressed();
        return true;
    }

}
