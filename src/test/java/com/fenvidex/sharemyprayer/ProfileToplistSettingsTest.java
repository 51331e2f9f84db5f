/*
 * Robolectric tests for the own and other-user profile screens, the top list and the settings
 * switch, run against the database that ServerData.reset() empties before each test. Each test
 * launches MainActivity and opens a screen from its menu or from a tapped name. follow() builds
 * that screen from the intent MainActivity started and keeps its controller in the shared field
 * opened. fill() gives a user 1 to 7 entries across the counted nodes, so every filled profile
 * shows the same counts and a score of 22, and add() writes one more entry to move a single count.
 * Listener counts taken before a screen opens and after it is destroyed show whether it detached
 * all it attached.
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.sharemyprayer.ServerData.read;
import static com.fenvidex.sharemyprayer.ServerData.db;
import static com.fenvidex.sharemyprayer.ServerData.idle;
import static com.fenvidex.sharemyprayer.ServerData.listeners;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 16 to 19: own profile, another user's profile, top list and settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileToplistSettingsTest {

    // The nodes each profile counts, in the order of the score weights 5, 1, 3, 2, 10, 3, -10.
    private static final String[] NODES = {"prayers", "prayers_prayed_new", "prayers_shared_new",
            "prayers_commented_new", "prayers_answered", "reports_unique", "prayers_hidden"};
    /**
     * Paired by index with NODES: with fill() giving n + 1 entries to node n, the score is 5*1 +
     * 1*2 + 3*3 + 2*4 + 10*5 + 3*6 - 10*7 = 22.
     */
    private static final int[] WEIGHTS = {5, 1, 3, 2, 10, 3, -10};

    /**
     * Controller of the last screen follow() built, kept so a test can destroy it; each call to
     * follow() overwrites it.
     */
    private static ActivityController<?> opened;

    @Before
    public void clearDatabase() {
        // Must run before fill(), or the reset would also wipe Carol's entries.
        ServerData.reset();
        fill("carol", "Carol"); // someone else's activity, which no profile below may count
    }

    @Test
    public void ownProfileFromMenuShowsCountsScoreAndLists() {
        MainActivity main = launchMain();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db("usernames").child(me).setValue(new Usernames(me, "Ann"));
        fill(me, "Ann");
        idle();
        // Taken after idle(), so the baseline includes each listener the main screen attached for
        // the data already written.
        int before = listeners();

        shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = follow(main, ProfileActivity.class);

        assertEquals("Your profile Ann", text(profile, R.id.your_profile));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.edit_your_profile).getVisibility());
        // Carol's entries from the @Before step must not raise any of these counts above fill()'s
        // 1 to 6.
        assertCountsScoreAndLists(profile, me, "Active Prayers", "Prayed Prayers", "Shared Prayers",
                "Commented Prayers", "Testimonies", "Reported Prayers");
        // Destroying the profile must detach each listener it attached; any left over would push
        // the count above before + 1.
        opened.destroy();
        assertEquals(before + 1, listeners()); // the main list's row for the newer prayer stays
    }

    @Test
    public void emptyOwnTabsShowTheirMessages() {
        // The signed-in user has no entries here; only Carol's data exists.
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = follow(main, ProfileActivity.class);
        assertEquals("You don't have any active prayers.", text(profile, R.id.no_prayers));

        // Each tab sets its own empty message, and switching back must restore the active tab's
        // message.
        profile.findViewById(R.id.answered_prayers).performClick();
        idle();
        assertEquals("You don't have any answered prayers.", text(profile, R.id.no_prayers));
        profile.findViewById(R.id.active_prayers).performClick();
        idle();
        assertEquals("You don't have any active prayers.", text(profile, R.id.no_prayers));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.no_prayers).getVisibility());
        // Carol's active prayer must not appear on this user's list.
        assertEquals(0, rows(profile));
    }

    @Test
    public void withNoStoredNameTheNameDialogOpensAndSavingRenames() {
        MainActivity main = launchMain();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Entries under an old name while the user has no usernames entry, which is the case where
        // the name dialog opens.
        db("prayers").child("p1").setValue(new Prayers(me, "Old", "my prayer", "p1", 1000L));
        db("comments").child("c1").setValue(new Comments(me, "Old", "my comment", "p1", 1000L));
        shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = follow(main, ProfileActivity.class);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText name = dialog.findViewById(R.id.editName);
        Button ok = dialog.findViewById(R.id.dialogOKbutton);
        // An empty name keeps OK disabled, two characters still do and three enable it, so the
        // minimum length is three.
        assertFalse(ok.isEnabled());
        name.setText("Al");
        assertFalse(ok.isEnabled());
        name.setText("Ali");
        assertTrue(ok.isEnabled());
        // 26 letters come back as the first 22, so the field caps input at 22 characters.
        name.setText("Abcdefghijklmnopqrstuvwxyz");
        assertEquals("Abcdefghijklmnopqrstuv", name.getText().toString());

        name.setText("Ann Lee");
        // Saving writes the new name to the usernames node and to this user's prayer and comment,
        // as the reads below check, and updates the heading.
        ok.performClick();
        idle();
        assertEquals("Your name has been edited!", ShadowToast.getTextOfLatestToast());
        assertEquals("Ann Lee", read("usernames/" + me + "/username"));
        assertEquals("Ann Lee", read("prayers/p1/username"));
        assertEquals("Ann Lee", read("comments/c1/username"));
        assertEquals("Your profile Ann Lee", text(profile, R.id.your_profile));

        // Reopened from the edit button, the dialog starts with the saved name.
        profile.findViewById(R.id.edit_your_profile).performClick();
        EditText again = ShadowDialog.getLatestDialog().findViewById(R.id.editName);
        assertEquals("Ann Lee", again.getText().toString());
    }

    @Test
    public void tappedNameOpensThatUsersProfile() {
        MainActivity main = launchMain();
        fill("bob", "Bob");
        db("usernames").child("bob").setValue(new Usernames("bob", "Bob"));
        idle();
        // Baseline after Bob's data loaded into the main list.
        int before = listeners();

        RecyclerView list = main.findViewById(R.id.prayerList);
        // The checks below need the first row to be Bob's prayer; tapping its name starts
        // ShowProfileActivity for him.
        list.getChildAt(0).findViewById(R.id.username).performClick();
        ShowProfileActivity profile = follow(main, ShowProfileActivity.class);

        assertEquals("Profile of Bob", text(profile, R.id.user_profile));
        // Labels differ in word order from the own profile's, while counts and score come from the
        // same nodes.
        assertCountsScoreAndLists(profile, "bob", "Active Prayers", "Prayers Prayed", "Prayers Shared",
                "Prayers Commented", "Testimonies", "Reported Prayers");
        opened.destroy();
        assertEquals(before + 1, listeners()); // the main list's row for the newer prayer stays
    }

    @Test
    public void everyCountChangeRecomputesTheScoreWithItsWeight() {
        MainActivity main = launchMain();
        String me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db("usernames").child("bob").setValue(new Usernames("bob", "Bob"));
        fill(me, "Ann");
        fill("bob", "Bob");
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Activity own = follow(main, ProfileActivity.class);
        // Built directly rather than through follow(), so opened keeps the own profile; the
        // USER_ID extra picks whose data it shows.
        Activity other = Robolectric.buildActivity(ShowProfileActivity.class,
                new Intent().putExtra("USER_ID", "bob")).setup().get();
        idle();

        // Each listener recomputes the whole score, so each change checks every weight again.
        int score = 22;
        // The running score goes 27, 28, 31, 33, 43, 46 and ends at 36 once prayers_hidden takes
        // 10 off.
        for (int n = 0; n < NODES.length; n++) {
            // Both users change at once, so a profile that counted the other user's entries would
            // show the wrong score.
            add(NODES[n], me, "Ann");
            add(NODES[n], "bob", "Bob");
            idle();
            score += WEIGHTS[n];
            // The node name is the failure message, naming the weight that went wrong.
            assertEquals(NODES[n], "Prayer Warrior Score: " + score, text(own, R.id.warrior_score));
            assertEquals(NODES[n], "Prayer Warrior Score: " + score, text(other, R.id.warrior_score));
        }
    }

    @Test
    public void toplistShowsTheTop100HighestFirstAndOpensAProfile() {
        // Scores 1 to 101 under ids u1 to u101: one more entry than the list may show.
        for (int i = 1; i <= 101; i++) {
            db("toplist").child("u" + i).setValue(new TopItem(i, "u" + i, "User " + i));
        }
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_toplist);
        ToplistActivity toplist = follow(main, ToplistActivity.class);

        RecyclerView list = toplist.findViewById(R.id.rvToplist);
        ToplistAdapter adapter = (ToplistAdapter) list.getAdapter();
        // Only 100 are kept, so User 1, with the lowest score, is dropped.
        assertEquals(100, adapter.getItemCount());
        // Position 0 is laid out, so its holder exists; rank 1 must hold the highest score, 101.
        ToplistAdapter.ViewHolder first = (ToplistAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("1. User 101 101", first.toplistrank.getText() + " " + first.username.getText()
                + " " + first.toplistscore.getText());
        // Position 99 is not laid out on screen, so a holder is made and bound by hand to read it.
        ToplistAdapter.ViewHolder last = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(last, 99);
        assertEquals("100. User 2", last.toplistrank.getText() + " " + last.username.getText());

        // The tap opens the tapped user's profile, keyed by that entry's id.
        first.username.performClick();
        Intent intent = shadowOf(toplist).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("u101", intent.getStringExtra("USER_ID"));
    }

    @Test
    public void settingsSwitchStoresNotificationSwitch() {
        MainActivity main = launchMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        Switch notifications = settings.findViewById(R.id.notification_switch);
        // With nothing stored, the switch starts on.
        assertTrue(notifications.isChecked());

        notifications.performClick();
        // Read with default true, so false proves the tap wrote the preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("NOTIFICATION_SWITCH", true));
        // A fresh SettingsActivity must read the stored value back.
        Switch reopened = Robolectric.buildActivity(SettingsActivity.class).setup().get()
                .findViewById(R.id.notification_switch);
        assertFalse(reopened.isChecked());
        reopened.performClick();
        // Default false here, so true proves the second tap wrote it.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("NOTIFICATION_SWITCH", false));
    }

    /**
     * Checks the counts fill() gives, 1 to 6 under these labels, the score and both lists, and that
     * the answered tab keeps its list when the user's active prayers change.
     */
    private static void assertCountsScoreAndLists(Activity profile, String userId, String... labels) {
        // Same order as the labels, so view n must show n + 1.
        int[] views = {R.id.prayers, R.id.prayers_prayed, R.id.prayers_shared, R.id.prayers_commented,
                R.id.prayers_answered, R.id.prayers_reported};
        for (int n = 0; n < labels.length; n++) {
            assertEquals(labels[n] + ": " + (n + 1), text(profile, views[n]));
        }
        assertEquals("Prayer Warrior Score: 22", text(profile, R.id.warrior_score));
        // The active tab lists the user's single prayers entry.
        assertEquals(1, rows(profile));
        profile.findViewById(R.id.answered_prayers).performClick();
        idle();
        // The answered tab lists the five prayers_answered entries.
        assertEquals(5, rows(profile));
        add("prayers", userId, "Newer");
        idle();
        assertEquals(5, rows(profile));
    }

    private static MainActivity launchMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending database callbacks so the main list is filled before the test goes on.
        idle();
        shadowOf(main).clearNextStartedActivities(); // the visit cycle's screen
        return main;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes the intent the last action started and fails if it targets another screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Built from that intent so its extras reach the new screen, then idled so its data has
        // loaded.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened = controller;
        idle();
        return controller.get();
    }

    /** Gives the user 1 entry in the first node, 2 in the second and so on: a score of 22. */
    private static void fill(String userId, String name) {
        for (int n = 0; n < NODES.length; n++) {
            // i runs from 0 to n, so node n gets n + 1 entries.
            for (int i = 0; i <= n; i++) {
                add(NODES[n], userId, name);
            }
        }
    }

    private static void add(String node, String userId, String name) {
        // push() makes a new child with a unique key, used as the entry's id; each node gets a
        // Prayers object with the same timestamp.
        DatabaseReference ref = db(node).push();
        ref.setValue(new Prayers(userId, name, "A prayer in " + node + " by " + name, ref.getKey(), 1000L));
    }

    private static int rows(Activity activity) {
        // Counts the adapter's items rather than rows laid out, so off-screen entries count too.
        return ((RecyclerView) activity.findViewById(R.id.prayerList)).getAdapter().getItemCount();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
