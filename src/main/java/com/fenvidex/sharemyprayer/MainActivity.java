/*
 * Shows the prayer list screen. It signs the user in anonymously, saves the stored messaging token
 * under users, then keeps a live listener on the newest 50 entries of prayers or prayers_answered
 * and rebuilds the RecyclerView adapter whenever that data changes. Two tab TextViews switch
 * between those nodes: a load makes both unclickable and grey, and the data callback or
 * showListError restores them. Launch also shows one step of a chain of tips gated by stored
 * flags, counts visits to pick a follow-up screen, and opens the profile when the intent carries
 * replyToUser. The toolbar menu opens other screens or, after a report-count check, the
 * prayerRequest dialog, whose two TextWatchers gate submission.
 */
package com.fenvidex.sharemyprayer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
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
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Most state here is view references set in onCreate or prayerRequest. The dialog fields are
 * reassigned each time the dialog opens, and the two watchers read them at call time, so they
 * always refer to the newest dialog.
 */
public class MainActivity extends AppCompatActivity{

    /**
     * Set in onCreate before any event is logged; logAchievedLevelEvent and
     * logUnlockedAchievementEvent both depend on it already being assigned.
     */
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean paid;
    /**
     * The tabs. Selected state marks the chosen list, and clickability plus grey or black text
     * show whether a load is still pending.
     */
    TextView activePrayers;
    TextView answeredPrayers;
    /**
     * Message label for an empty answered list or a failed read. A tap on the active tab hides it;
     * the answered tab hides it only once data arrives.
     */
    TextView noPrayers;
    /**
     * Used for the anonymous sign-ins in onCreate and prayerRequest; other places read the current
     * user through FirebaseAuth.getInstance() directly.
     */
    FirebaseAuth mAuth;
    /** The shown list's listener; each tab tap or sign-in load replaces it, and onDestroy detaches it. */
    final Listeners listListeners = new Listeners();

    static {
        // A static block runs once, when the class loads, before any instance calls getReference.
        // That order matters because the database library throws if persistence is turned on after
        // the instance has already been used.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true); // Setting caching
    }

    /**
     * Filled by the usernames lookup in prayerRequest. If nothing matches, it keeps whatever it
     * held before (null on first use), and the name field is filled from that.
     */
    String username;

    /**
     * The name field of the open prayer dialog. The length filter caps it at 22 characters, and
     * the watchers need at least 3.
     */
    EditText userView;
    /**
     * The prayer field of the open prayer dialog. The length filter caps it at 1200 characters,
     * and the watchers need at least 20.
     */
    EditText prayerView;
    /**
     * Scratch holder shared by the list callbacks. Each loop iteration assigns a fresh item before
     * adding it, so the entries in a list are never the same object.
     */
    PrayerListItem prayerData;
    /**
     * Starts disabled and dimmed once the username lookup finishes, and is toggled by both
     * watchers after that.
     */
    Button dialogOKbutton;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or those lookups return null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        noPrayers = findViewById(R.id.no_user_prayers);

        activePrayers = findViewById(R.id.active_prayers);
        // The active tab starts selected to match the first load, which the sign-in callback runs
        // against prayers.
        activePrayers.setSelected(true);
        answeredPrayers = findViewById(R.id.answered_prayers);
        answeredPrayers.setSelected(false);


        // Setup Firebase Analytics
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();


        // Accessing notification
        Intent intent = getIntent();
        // An empty string means the launch did not come from a notification reply; the check near
        // the end of onCreate depends on this default.
        String replyToUser = "";

        // Access the Extras
        if (intent != null && intent.getExtras() != null) {
            // Each extra is scanned, and only the value stored under replyToUser is kept, as text.
            // Other keys are ignored.
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                if (key.equals("replyToUser")) {
                    replyToUser = value.toString();
                }
            }
        }





        // Alias for this activity, used to reach the default preferences here and again for the
        // visit counter.
        final Context context = this;

        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Flags 1 to 5 record which launch tips were already shown. All of them are read once, up
        // front, into locals.
        final boolean hasVisitedBefore_1 = prefs.getBoolean("HAS_VISITED_BEFORE_1", false);
        final boolean hasVisitedBefore_2 = prefs.getBoolean("HAS_VISITED_BEFORE_2", false);
        final boolean hasVisitedBefore_3 = prefs.getBoolean("HAS_VISITED_BEFORE_3", false);
        final boolean hasVisitedBefore_4 = prefs.getBoolean("HAS_VISITED_BEFORE_4", false);
        boolean hasVisitedBefore_5 = prefs.getBoolean("HAS_VISITED_BEFORE_5", false);


        // Each block checks the locals read above, not the values just written, so a launch shows
        // at most one new tip. Example: with flags 1 and 2 true, block 5 needs 3 and 4, block 4
        // needs 3, and block 3 matches and stores flag 3. Blocks 2 and 1 skip because their own
        // flags are set. Flag 4 can show only on the next launch.
        if (!hasVisitedBefore_5 && hasVisitedBefore_1 && hasVisitedBefore_2 && hasVisitedBefore_3 && hasVisitedBefore_4) {
            // Log activity
            Bundle bundle6 = new Bundle();
            bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "hasvisited5");
            bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hasvisited5");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle6);

            // Only the final tip reports a level.
            logAchievedLevelEvent("5");
            // The flag below is stored right after show(), which does not wait for a button, so
            // the tip counts as seen whether the user answers yes, no, or dismisses it. Only yes
            // shows the extra toast.
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Tap a profile name to see the full profile and all active prayer request by the user.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Call to Me and I will answer you!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            // The default toast view is a group whose first child is the message
                            // TextView. Enlarging that child to 18 makes the centred message
                            // easier to read, and the same pattern repeats for every toast here.
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // We no longer need to run the code in this method
            prefs.edit().putBoolean("HAS_VISITED_BEFORE_5", true).apply();

        }

        // Tip 4 needs tips 1 to 3 seen on earlier launches and tip 4 not yet shown.
        if (!hasVisitedBefore_4 && hasVisitedBefore_1 && hasVisitedBefore_2 && hasVisitedBefore_3) {
            // Log activity
            Bundle bundle5 = new Bundle();
            bundle5.putString(FirebaseAnalytics.Param.ITEM_ID, "hasvisited4");
            bundle5.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hasvisited4");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle5);

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("The top menu has 4 icons. From left to right: Submit a Prayer, Toplist of Prayer Warriors, Your Profile and Settings.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Pray without ceasing!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // We no longer need to run the code in this method
            prefs.edit().putBoolean("HAS_VISITED_BEFORE_4", true).apply();

        }

        // Tip 3 needs tips 1 and 2 seen on earlier launches.
        if (!hasVisitedBefore_3 && hasVisitedBefore_1 && hasVisitedBefore_2) {
            // Log activity
            Bundle bundle4 = new Bundle();
            bundle4.putString(FirebaseAnalytics.Param.ITEM_ID, "hasvisited3");
            bundle4.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hasvisited3");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle4);

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Tap the praying hands in the prayer you look at to notify the user that you've prayed.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Cast your burden on the Lord!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // We no longer need to run the code in this method
            prefs.edit().putBoolean("HAS_VISITED_BEFORE_3", true).apply();

        }

        // Tip 2 needs only tip 1 seen on an earlier launch.
        if (!hasVisitedBefore_2 && hasVisitedBefore_1) {
            // Log activity
            Bundle bundle3 = new Bundle();
            bundle3.putString(FirebaseAnalytics.Param.ITEM_ID, "hasvisited2");
            bundle3.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hasvisited2");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle3);

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Tap a prayer in the list to see the full text, all options and comments.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Seek the Lord and His strength!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // We no longer need to run the code in this method
            prefs.edit().putBoolean("HAS_VISITED_BEFORE_2", true).apply();

        }

        // The first launch of all shows tip 1, because every flag defaults to false.
        if (!hasVisitedBefore_1) {
            // Log activity
            Bundle bundle2 = new Bundle();
            bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "hasvisited1");
            bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "hasvisited1");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

            new AlertDialog.Builder(MainActivity.this)
                    .setMessage("Tap the praying hands in the top menu to submit a new prayer request.")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Welcome aboard! Enjoy our app. :)", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
            // We no longer need to run the code in this method
            prefs.edit().putBoolean("HAS_VISITED_BEFORE_1", true).apply();

        }



        // ACTIVE PRAYERS
        activePrayers.setOnClickListener(new View.OnClickListener() {
            // Switches the list to active prayers. Both tabs are locked until this query's
            // listener fires or fails, so taps during a load are ignored.
            @Override
            public void onClick(View v) {

                // Selected texts
                activePrayers.setSelected(true);
                answeredPrayers.setSelected(false);

                // Disable clicks
                answeredPrayers.setClickable(false);
                activePrayers.setClickable(false);

                // Selected colors
                answeredPrayers.setTextColor(Color.LTGRAY);
                activePrayers.setTextColor(Color.LTGRAY);

                // Loading spinner
                final ProgressBar loadProgress = findViewById(R.id.progressBar4);
                loadProgress.setVisibility(View.VISIBLE);
                // The active list never shows an empty message, so any earlier message is hidden
                // as the load begins.
                noPrayers.setVisibility(View.GONE);


                // Active Prayers
                if(FirebaseAuth.getInstance().getCurrentUser() != null){

                    DatabaseReference nodeRef = FirebaseDatabase.getInstance().getReference("prayers");
                    // With the default key ordering, limitToLast(50) returns the 50 highest keys.
                    // Prayers are written under push keys, which sort by creation time, so these
                    // are the newest 50.
                    Query query = nodeRef.limitToLast(50);
                    // This listener stays registered after the first result and runs again on
                    // every change inside the last 50 entries, rebuilding the whole list and
                    // adapter each time. It replaces the previous tab's listener.
                    listListeners.removeAll();
                    listListeners.add(query, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Children arrive in ascending key order, oldest first.
                            Iterator<DataSnapshot> selectedPrayers = dataSnapshot.getChildren().iterator();
                            final RecyclerView recList=findViewById(R.id.prayerList);
                            // The view is looked up again on each callback, so the 1250 ms add
                            // animation is set again each time.
                            recList.getItemAnimator().setAddDuration(1250);
                            final ArrayList<PrayerListItem> itemList = new ArrayList<PrayerListItem>();

                            while (selectedPrayers.hasNext()) {
                                DataSnapshot snapshot = selectedPrayers.next();

                                // Get details for all items and set for each new item in a list
                                prayerData = new PrayerListItem();
                                // Maps the child's fields onto a Prayers object; only five of its
                                // values are copied into the list item.
                                Prayers prayers = snapshot.getValue(Prayers.class);



                                prayerData.setUniqueId(prayers.getUniqueId());
                                prayerData.setPrayer(prayers.getPrayer());
                                prayerData.setUsername(prayers.getUsername());
                                prayerData.setTimestamp(prayers.getTimestamp());
                                prayerData.setUserId(prayers.getUserId());

                                // String flag that marks an item from the active node; the
                                // answered tab sets it to "true".
                                prayerData.setTestimony("false");

                                // Inserting at index 0 reverses the ascending order so the newest
                                // appears first. Example: keys a, b, c become c, b, a. With at
                                // most 50 entries, the shifting cost stays small.
                                itemList.add(0, prayerData);

                            }

                            // Hide loading spinner
                            loadProgress.setVisibility(View.INVISIBLE);

                            recList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            // The list is not updated in place: each callback builds a new adapter
                            // over a new list and swaps it in.
                            MyAdapter ca = new MyAdapter(itemList);
                            recList.setAdapter(ca);

                            // Enable Clicks
                            answeredPrayers.setClickable(true);
                            activePrayers.setClickable(true);

                            // Set text color
                            answeredPrayers.setTextColor(Color.BLACK);
                            activePrayers.setTextColor(Color.BLACK);

                            // Log activity
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapActivePrayers");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapActivePrayers");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // The tabs are unlocked and an error is shown in place of the list.
                            showListError();
                        }
                    });


                }


            }
        });




        // ANSWERED PRAYERS
        answeredPrayers.setOnClickListener(new View.OnClickListener() {
            // Same steps as the active tab, but it reads prayers_answered and shows a message when
            // that node is empty.
            @Override
            public void onClick(View v) {

                // Selected texts
                activePrayers.setSelected(false);
                answeredPrayers.setSelected(true);

                // Disable clicks
                answeredPrayers.setClickable(false);
                activePrayers.setClickable(false);

                // Selected colors
                answeredPrayers.setTextColor(Color.LTGRAY);
                activePrayers.setTextColor(Color.LTGRAY);

                // Loading spinner
                final ProgressBar loadProgress = findViewById(R.id.progressBar4);
                // noPrayers is not hidden here, so an earlier message stays visible until this
                // load's result decides whether to show it.
                loadProgress.setVisibility(View.VISIBLE);


                // Answered Prayers
                if(FirebaseAuth.getInstance().getCurrentUser() != null){

                    // Only the node path differs from the active query; the same 50-newest limit
                    // applies.
                    DatabaseReference nodeRef = FirebaseDatabase.getInstance().getReference("prayers_answered");
                    Query query = nodeRef.limitToLast(50);
                    // Detaching the previous tab's listener first stops it from later replacing
                    // this tab's adapter with its own list.
                    listListeners.removeAll();
                    listListeners.add(query, new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            Iterator<DataSnapshot> selectedPrayers = dataSnapshot.getChildren().iterator();
                            final RecyclerView recList=findViewById(R.id.prayerList);
                            recList.getItemAnimator().setAddDuration(1250);
                            final ArrayList<PrayerListItem> itemList = new ArrayList<PrayerListItem>();

                            // Counts the entries read; zero leads to the empty-list message below.
                            int answeredItems = 0;

                            while (selectedPrayers.hasNext()) {
                                DataSnapshot snapshot = selectedPrayers.next();

                                // Get details for all items and set for each new item in a list
                                prayerData = new PrayerListItem();
                                Prayers prayers = snapshot.getValue(Prayers.class);

                                prayerData.setUniqueId(prayers.getUniqueId());
                                prayerData.setPrayer(prayers.getPrayer());
                                prayerData.setUsername(prayers.getUsername());
                                prayerData.setTimestamp(prayers.getTimestamp());
                                prayerData.setUserId(prayers.getUserId());

                                // Marks these items as coming from the answered node.
                                prayerData.setTestimony("true");

                                itemList.add(0, prayerData);

                                answeredItems++;

                            }

                            // Example: a node with no children gives 0 and shows the message; one
                            // child gives 1 and hides it.
                            if(answeredItems==0){
                                noPrayers.setText("There are no answered prayers yet.");
                                noPrayers.setVisibility(View.VISIBLE);
                            } else {
                                noPrayers.setVisibility(View.GONE);
                            }


                            // Hide loading spinner
                            loadProgress.setVisibility(View.INVISIBLE);

                            recList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                            MyAdapter ca = new MyAdapter(itemList);
                            recList.setAdapter(ca);

                            // Enable Clicks
                            answeredPrayers.setClickable(true);
                            activePrayers.setClickable(true);

                            // Set text color
                            answeredPrayers.setTextColor(Color.BLACK);
                            activePrayers.setTextColor(Color.BLACK);

                            // Log activity
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapAnsweredPrayers");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapAnsweredPrayers");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            showListError();
                        }
                    });


                }


            }
        });


        // Get data
        answeredPrayers.setClickable(false);
        activePrayers.setClickable(false);

        answeredPrayers.setTextColor(Color.LTGRAY);
        activePrayers.setTextColor(Color.LTGRAY);

        // Passing the activity scopes the listener to it: the library drops the listener when the
        // activity stops, so a late result does not reach a stopped screen.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            // The messaging token is read from the default preferences; it is
                            // empty if it was never saved.
                            String refreshedToken = prefs.getString("FCM_TOKEN", "");

                            DatabaseReference usersNode = FirebaseDatabase.getInstance().getReference("users");
                            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                            Users user = new Users(userId, refreshedToken);
                            // Writes the whole user record under the uid, replacing the earlier
                            // one with the current token on each launch.
                            usersNode.child(userId).setValue(user);


                            // Active Prayers
                            DatabaseReference nodeRef = FirebaseDatabase.getInstance().getReference("prayers");
                            // Initial load of the active list. It matches the active tab's
                            // listener except that it logs no event and finds the spinner inside
                            // the callback.
                            Query query = nodeRef.limitToLast(50);
                            // Clears anything attached earlier, so a recreated load replaces
                            // rather than adds a listener.
                            listListeners.removeAll();
                            listListeners.add(query, new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {

                                    Iterator<DataSnapshot> selectedPrayers = dataSnapshot.getChildren().iterator();
                                    final RecyclerView recList=findViewById(R.id.prayerList);
                                    recList.getItemAnimator().setAddDuration(1250);
                                    final ArrayList<PrayerListItem> itemList = new ArrayList<PrayerListItem>();

                                    while (selectedPrayers.hasNext()) {
                                        DataSnapshot snapshot = selectedPrayers.next();

                                        // Get details for all items and set for each new item in a list
                                        prayerData = new PrayerListItem();
                                        Prayers prayers = snapshot.getValue(Prayers.class);

                                        prayerData.setUniqueId(prayers.getUniqueId());
                                        prayerData.setPrayer(prayers.getPrayer());
                                        prayerData.setUsername(prayers.getUsername());
                                        prayerData.setTimestamp(prayers.getTimestamp());
                                        prayerData.setUserId(prayers.getUserId());

                                        prayerData.setTestimony("false");

                                        itemList.add(0, prayerData);

                                    }

                                    // Hide loading spinner
                                    final ProgressBar loadProgress = findViewById(R.id.progressBar4);
                                    loadProgress.setVisibility(View.INVISIBLE);

                                    recList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
                                    MyAdapter ca = new MyAdapter(itemList);
                                    recList.setAdapter(ca);

                                    // Enable Clicks
                                    answeredPrayers.setClickable(true);
                                    activePrayers.setClickable(true);

                                    // Set text color
                                    answeredPrayers.setTextColor(Color.BLACK);
                                    activePrayers.setTextColor(Color.BLACK);

                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    showListError();
                                }
                            });

                        }else {
                            // Database error
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Unable to connect to database!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    }
                });




        // A non-empty value means the launch came from a notification reply, and the profile
        // screen is opened on top of this one.
        if (!replyToUser.equals("")) {
            // Log activity
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapNotification");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapNotification");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Only the presence of the extra matters here; the new intent carries no extras.
            Intent intent1 = new Intent(this, ProfileActivity.class);
            startActivity(intent1);
        }



        // Count number of times app is open to show view
        SharedPreferences prefsCount = PreferenceManager.getDefaultSharedPreferences(context);
        boolean paid_one = prefsCount.getBoolean("PAID_ONE", false);
        boolean paid_sub = prefsCount.getBoolean("PAID_SUB", false);
        boolean closed = prefsCount.getBoolean("CLOSED_FOREVER", false);
        // onCreate also runs when the activity is recreated, for example on rotation, so each run
        // counts as a visit.
        int viewCount = prefsCount.getInt("VISIT_COUNT", 0);

        // Count number of visits
        viewCount++;
        // The increased count is stored at once so the next launch continues from it.
        prefsCount.edit().putInt("VISIT_COUNT", viewCount).apply();


        // For unpaid users exactly one of the next four blocks fires, cycling through visits:
        // remainder 1 About, 2 Promo, 3 About, 0 About logged as support. Example: visit 6 gives 6
        // % 4 = 2, so Promo opens.
        if(!paid_sub && !paid_one  && (viewCount % 4 == 1)) {
            mFirebaseAnalytics.logEvent("StartAbout",null);
            Intent intent1 = new Intent(this, AboutUsActivity.class);
            startActivity(intent1);
        }

        if(!paid_sub && !paid_one  && (viewCount % 4 == 2)) {
            mFirebaseAnalytics.logEvent("StartPromo",null);
            Intent intent1 = new Intent(this, PromoActivity.class);
            startActivity(intent1);
        }

        // Opens the same screen as remainder 1 but logs a different event, so the two visits can
        // be told apart.
        if(!paid_sub && !paid_one  && (viewCount % 4 == 3)) {
            mFirebaseAnalytics.logEvent("StartAbout2",null);
            Intent intent2 = new Intent(this, AboutUsActivity.class);
            startActivity(intent2);
        }

        // Remainder 0 means a multiple of 4, such as visit 4 or 8.
        if(!paid_sub && !paid_one  && (viewCount % 4 == 0)) {
            mFirebaseAnalytics.logEvent("StartSupport",null);
            Intent intent1 = new Intent(this, AboutUsActivity.class);
            startActivity(intent1);
        }

        // A user who paid once or has a subscription, and has not closed the thanks screen for
        // good, sees it on every sixth visit. Example: visits 6 and 12 qualify, visit 8 does not.
        if(!closed  && (paid_sub || paid_one) && (viewCount % 6 == 0)) {
            mFirebaseAnalytics.logEvent("StartThanks",null);
            Intent intent1 = new Intent(this, ThanksActivity.class);
            startActivity(intent1);
        }



    }



    // Menu icons are inflated just as they were with actionbar
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu visible.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    // Handle actionbar item clicks here.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each handled item returns true to mark the click as consumed; any other id falls through
        // to the superclass.
        switch (item.getItemId()) {

            // Logs the tap and opens the settings screen.
            case R.id.action_settings:
                // Log activity
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TapSettings");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapSettings");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;


            // A new request is allowed only after an asynchronous check of how many reports name
            // this user.
            case R.id.action_submit_prayer:
                // Log activity
                Bundle bundle6 = new Bundle();
                bundle6.putString(FirebaseAnalytics.Param.ITEM_ID, "TapPrayerRequest");
                bundle6.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapPrayerRequest");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle6);

                // Without a signed-in user the tap is still consumed, but no check runs and no
                // dialog opens.
                if(FirebaseAuth.getInstance().getCurrentUser() != null){

                    final String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

                    // The trailing slash is part of the path string the code passes; the reads go
                    // to the reports_unique_owners node.
                    DatabaseReference nodeRef = FirebaseDatabase.getInstance().getReference("reports_unique_owners/");
                    // Counts entries under the reports node whose value equals this user's uid,
                    // once per tap.
                    Query query = nodeRef.orderByValue().equalTo(userId);
                    query.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // getChildrenCount returns a long; the cast is fine for counts that
                            // fit in an int.
                            int reportsCount = (int) dataSnapshot.getChildrenCount();
                            // A user with 10 or more reports is blocked. Example: 9 reports opens
                            // the dialog, 10 shows this toast.
                            if(reportsCount > 9) {
                                // Too many reports
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        "Sorry, you have too many complaints!", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                ViewGroup group = (ViewGroup) toast.getView();
                                TextView messageTextView = (TextView) group.getChildAt(0);
                                messageTextView.setTextSize(18);
                                toast.show();

                                // Log activity
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PrayerRequestNotAllowed");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PrayerRequestNotAllowed");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                            } else {
                                // OK to send a new request
                                Bundle bundle = new Bundle();
                                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "PrayerRequestAllowed");
                                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "PrayerRequestAllowed");
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                // The dialog opens from inside the async callback, so it appears
                                // once the count has arrived.
                                prayerRequest();
                            }
                        }

                        // A failed read leaves the tap with no dialog and no message.
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });
                }
                return true;


            // Logs the tap and opens the user's own profile screen.
            case R.id.action_profile:
                // Log activity
                Bundle bundleProfile = new Bundle();
                bundleProfile.putString(FirebaseAnalytics.Param.ITEM_ID, "TapOwnProfile");
                bundleProfile.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapOwnProfile");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleProfile);

                Intent intent1 = new Intent(this, ProfileActivity.class);
                startActivity(intent1);
                return true;


            // Logs the tap and opens the list of top prayer warriors.
            case R.id.action_toplist:
                // Log activity
                Bundle bundleTopList = new Bundle();
                bundleTopList.putString(FirebaseAnalytics.Param.ITEM_ID, "TapPrayerWarrior");
                bundleTopList.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "TapPrayerWarrior");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundleTopList);

                Intent intent2 = new Intent(this, ToplistActivity.class);
                startActivity(intent2);
                return true;

            default:
                break;
        }

        // Lets the superclass handle ids not listed above.
        return super.onOptionsItemSelected(item);
    }




    /**
     * Builds and shows the request dialog. In parallel, a sign-in callback looks up the saved
     * name, prefills it, attaches both watchers and disables OK. Filters and size are set at once,
     * while the watchers are armed only when that lookup returns. OK writes the prayer, stores the
     * name under the uid, and renames the user's earlier prayers and comments.
     */
    public void prayerRequest() {
        final Dialog dialog = new Dialog(this);
        // A window feature must be requested before content is set, which is why this call
        // precedes setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.prayer_prompt);
        dialog.setTitle("Send Prayer Request");

        ImageButton cancelButton = dialog.findViewById(R.id.btnCancel);


        // Set transparent background and no title
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // The dialog takes 85% of each screen dimension. Example: on a 1080 by 1920 screen it is
        // 918 by 1632 pixels, truncated to int when applied below.
        double width = getResources().getDisplayMetrics().widthPixels*0.85;
        double height = getResources().getDisplayMetrics().heightPixels*0.85;

        // Stored in fields so the two watcher fields can read this dialog's views later.
        userView = dialog.findViewById(R.id.editName);
        prayerView = dialog.findViewById(R.id.editPrayer);
        dialogOKbutton = dialog.findViewById(R.id.dialogOKbutton);


        // If an anonymous user is already signed in, the same user is returned, so the uid stays
        // stable across requests.
        mAuth.signInAnonymously()
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();



                            if(FirebaseAuth.getInstance().getCurrentUser() != null){
                                DatabaseReference myRef =
                                        FirebaseDatabase.getInstance().getReference("usernames");
                                // Finds usernames records whose userId child equals this uid; the
                                // submit handler writes them keyed by that uid.
                                final Query query = myRef.orderByChild("userId").equalTo(userId);

                                query.addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        Iterator<DataSnapshot> usernames = dataSnapshot.getChildren().iterator();
                                        Usernames usr = new Usernames();

                                        // If several records match, the last one read wins.
                                        while (usernames.hasNext()) {

                                            DataSnapshot snapshot = usernames.next();
                                            usr = snapshot.getValue(Usernames.class);
                                            username = usr.getUsername();
                                        }
                                        // Prefills the saved name. The 22-character filter is
                                        // already set by the time this callback runs, so a longer
                                        // stored name is cut.
                                        userView.setText(username);

                                        // These are new EditTexts each time the dialog opens, so
                                        // each watcher is attached once per field.
                                        userView.addTextChangedListener(mNameWatcher);

                                        prayerView.addTextChangedListener(mPrayerWatcher);

                                        // The prayer field starts empty, so its error is shown
                                        // straight away.
                                        prayerView.setError("Please enter your prayer!");
                                        if (userView.length() <3) {
                                            userView.setError("Your name is required!");
                                        }

                                        // OK stays dimmed and disabled until a watcher sees a
                                        // prayer of at least 20 characters and a name of at least
                                        // 3.
                                        dialogOKbutton.setEnabled(false);
                                        dialogOKbutton.setAlpha(.3f);
                                    }
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });

                            }


                        } else {
                            // Database error
                            Toast toast = Toast.makeText(getApplicationContext(),
                                    "Unable to connect to database!", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            ViewGroup group = (ViewGroup) toast.getView();
                            TextView messageTextView = (TextView) group.getChildAt(0);
                            messageTextView.setTextSize(18);
                            toast.show();
                        }
                    }
                });


        // LengthFilter rejects input past 1200 characters, including pasted text. setFilters
        // replaces any filters set by the layout.
        InputFilter[] prayerMaxLength = new InputFilter[1];
        prayerMaxLength[0] = new InputFilter.LengthFilter(1200);
        prayerView.setFilters(prayerMaxLength);

        InputFilter[] usernameMaxLength = new InputFilter[1];
        // The name field is capped at 22 characters.
        usernameMaxLength[0] = new InputFilter.LengthFilter(22);
        userView.setFilters(usernameMaxLength);

        // The size is applied after the content is set, just before the dialog is shown.
        dialog.getWindow().setLayout((int) width, (int) height);
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards whatever was typed; nothing is written.
                dialog.dismiss();
            }
        });

        dialogOKbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Local lookups shadow the fields, so the handler reads this dialog's own views
                // even if the fields change later.
                EditText userView = dialog.findViewById(R.id.editName);
                String usernameText = userView.getText().toString();
                EditText prayerView = dialog.findViewById(R.id.editPrayer);
                String prayerText = prayerView.getText().toString();
                // A placeholder that the server replaces with its own time when the write is
                // stored.
                Map<String, String> timestamp = ServerValue.TIMESTAMP;


                if(FirebaseAuth.getInstance().getCurrentUser() != null){

                    // Prayer request

                    DatabaseReference myRef = FirebaseDatabase.getInstance().getReference("prayers");
                    String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();
                    // push() creates a time-ordered unique key on the client without writing
                    // anything. That key is both the node key and the stored uniqueId, so an item
                    // can find its own path.
                    String uniqueId = myRef.push().getKey();
                    Prayers newDatabasePrayers = new Prayers(userId, usernameText, prayerText, uniqueId, timestamp);
                    // The write is asynchronous and has no completion listener, so the toast below
                    // does not wait for it.
                    myRef.child(uniqueId).setValue(newDatabasePrayers);



                    // Add username to separate node

                    DatabaseReference dbNode = FirebaseDatabase.getInstance().getReference("usernames");
                    Usernames newDatabaseUsernames = new Usernames(userId, usernameText);
                    // Overwrites this user's name record; the username lookup in prayerRequest
                    // reads it back next time.
                    dbNode.child(userId).setValue(newDatabaseUsernames);



                    // Update all existing prayers in DB with updated username (if name is changed)

                    DatabaseReference nodeUpdatePrayers = FirebaseDatabase.getInstance().getReference("prayers");

                    // Matches every prayer whose userId equals this uid, which can include the one
                    // just pushed.
                    Query queryUpdatePrayers = nodeUpdatePrayers.orderByChild("userId").equalTo(userId);

                    queryUpdatePrayers.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Each match gets its username child set to the submitted name; if the
                            // name did not change, the same value is written again.
                            for (DataSnapshot snapshot: dataSnapshot.getChildren()) {

                                DataSnapshot child = snapshot.child("username");
                                // getRef() returns the child's path even if that child is absent,
                                // and setValue creates it there.
                                child.getRef().setValue(usernameText);
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });


                    // Update all existing comments in DB with updated username (if name is changed)

                    DatabaseReference nodeUpdateComments = FirebaseDatabase.getInstance().getReference("comments");

                    // Same renaming pass as for prayers, applied to comments written by this user.
                    Query queryUpdateComments = nodeUpdateComments.orderByChild("userId").equalTo(userId);

                    queryUpdateComments.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            for (DataSnapshot snapshot: dataSnapshot.getChildren()) {

                                DataSnapshot child = snapshot.child("username");
                                child.getRef().setValue(usernameText);
                            }

                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                        }
                    });

                }

                // Log activity
                Bundle bundle2 = new Bundle();
                bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "SentPrayerRequest");
                bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "SentPrayerRequest");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle2);

                // Log achievement
                logUnlockedAchievementEvent("SentPrayerRequest");

                Toast toast = Toast.makeText(getApplicationContext(),
                        "Your Prayer has been added!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                ViewGroup group = (ViewGroup) toast.getView();
                TextView messageTextView = (TextView) group.getChildAt(0);
                messageTextView.setTextSize(18);
                toast.show();

                // Closing the dialog frees it; the next menu tap builds a new dialog with new
                // views.
                dialog.dismiss();
            }

        });


    }


    // Input text listeners
    private final TextWatcher mNameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sets a different wording from the "required" error shown when the dialog first
            // loads.
            if (userView.length() <3) {
                userView.setError("Please enter your name!");
            }
            // Both watchers apply the same rule. Example: name "Ann" (3) with a 19-character
            // prayer keeps OK disabled; typing the 20th character enables it.
            if (prayerView.length() >=20 && userView.length() >=3) {
                dialogOKbutton.setAlpha(1f);
                dialogOKbutton.setEnabled(true);
            } else {
                dialogOKbutton.setAlpha(.3f);
                dialogOKbutton.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Mirror of the name watcher for the prayer field; its error shows while the prayer is under
     * 20 characters.
     */
    private final TextWatcher mPrayerWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if(prayerView.length() <20){
                prayerView.setError("Please enter your prayer!");
            }
            // The rule is checked again here because either field may be the last one to become
            // valid.
            if(prayerView.length() >=20 && userView.length() >=3) {
                dialogOKbutton.setAlpha(1f);
                dialogOKbutton.setEnabled(true);
            } else {
                dialogOKbutton.setAlpha(.3f);
                dialogOKbutton.setEnabled(false);
            }
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    };


    /**
     * Only calls through; no listeners are added or removed on start or stop. The list's listener
     * is detached at destroy.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Detaching the live list listener stops later database changes from reaching views of a
        // destroyed activity.
        super.onDestroy();
        listListeners.removeAll();
    }

    /** A failed list read frees the tabs and says why the list is empty. */
    void showListError() {
        // Used by all three list listeners when a read is cancelled; it undoes the locked, loading
        // state that a tab tap or the initial setup started.
        findViewById(R.id.progressBar4).setVisibility(View.INVISIBLE);
        noPrayers.setText("Unable to connect to database!");
        noPrayers.setVisibility(View.VISIBLE);
        answeredPrayers.setClickable(true);
        activePrayers.setClickable(true);
        answeredPrayers.setTextColor(Color.BLACK);
        activePrayers.setTextColor(Color.BLACK);
    }



    // Log showed achievement event
    public void logAchievedLevelEvent(String level) {
        // The only call here passes "5", from the last launch tip.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.LEVEL, level);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LEVEL_UP, params);
    }

    // Log unlocked achievement event
    public void logUnlockedAchievementEvent(String achievementName) {
        // The only call here passes "SentPrayerRequest", after a request is submitted.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ACHIEVEMENT_ID, achievementName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT, params);
    }

}
