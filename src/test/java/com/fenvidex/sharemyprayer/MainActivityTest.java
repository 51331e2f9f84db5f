/*
 * Robolectric tests that launch MainActivity against the database state that ServerData resets
 * before each test and reads back by path. They cover the prayer list's size and order, switching
 * between the active and answered tabs, the tip dialog on the first five launches, which screen
 * each visit opens for unpaid and paid users, and the prayer request dialog's checks and writes.
 * Most tests seed database paths or preferences, launch through launch(), idle the main looper so
 * posted work runs, then assert on views, toasts, dialogs or stored values. The helpers at the end
 * keep the launch, menu and intent steps in one place.
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.sharemyprayer.ServerData.listeners;
import static com.fenvidex.sharemyprayer.ServerData.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Root reference used to seed the same paths that the activity reads and ServerData.read
     * checks.
     */
    private final DatabaseReference db = FirebaseDatabase.getInstance().getReference();

    @Before
    public void clearDatabase() {
        ServerData.reset();
    }

    @Test
    public void launchListsPrayersNewestFirst() {
        // The token is seeded in preferences, and the test expects launch to copy it to
        // users/<uid>/fcmToken.
        prefs().edit().putString("FCM_TOKEN", "token-1").apply();
        // i runs from 0 to 50, so 51 prayers are written, all with the same timestamp; the list is
        // expected to cap at 50 rows and to show the last one pushed, "prayer 50", at the top.
        for (int i = 0; i <= 50; i++) {
            String key = db.child("prayers").push().getKey();
            db.child("prayers").child(key).setValue(new Prayers("someone", "Ann", "prayer " + i, key, 1000L));
        }

        MainActivity activity = launch();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("token-1", read("users/" + uid + "/fcmToken"));
        RecyclerView list = activity.findViewById(R.id.prayerList);
        assertEquals(50, list.getAdapter().getItemCount());
        assertEquals("prayer 50", ((TextView) list.getChildAt(0).findViewById(R.id.prayerText)).getText().toString());
        TextView answered = activity.findViewById(R.id.answered_prayers);
        // The answered tab starts clickable with black text, since the active tab is the one on
        // show.
        assertTrue(answered.isClickable());
        assertEquals(Color.BLACK, answered.getCurrentTextColor());
    }

    @Test
    public void tabsSwitchBetweenAnsweredAndActivePrayers() {
        db.child("prayers/p1").setValue(new Prayers("someone", "Ann", "an active prayer", "p1", 1000L));
        MainActivity activity = launch();
        TextView noPrayers = activity.findViewById(R.id.no_user_prayers);

        // With no answered prayers, the empty message takes the place of the list.
        activity.findViewById(R.id.answered_prayers).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, noPrayers.getVisibility());
        assertEquals("There are no answered prayers yet.", noPrayers.getText().toString());

        activity.findViewById(R.id.active_prayers).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, noPrayers.getVisibility());
        // The share button's tag carries the testimony flag, so "false" marks a row from the
        // active list.
        assertOnlyRow(activity, "an active prayer", "false");

        activity.findViewById(R.id.answered_prayers).performClick();
        // The answered prayer is written after the tap, so its row can only come from the listener
        // that the tap attached.
        db.child("prayers_answered/p2").setValue(new Prayers("someone", "Ann", "an answered prayer", "p2", 1000L));
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, noPrayers.getVisibility());
        assertOnlyRow(activity, "an answered prayer", "true");

        // Each tap replaces the list's listener and the rows' own, and the active list's listener
        // no longer swaps its prayers in under the answered tab.
        int attached = listeners();
        activity.findViewById(R.id.active_prayers).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.answered_prayers).performClick();
        // A write to the active list while the answered tab is showing must not change the rows.
        db.child("prayers/p3").setValue(new Prayers("someone", "Ann", "a newer active prayer", "p3", 1000L));
        shadowOf(getMainLooper()).idle();
        assertOnlyRow(activity, "an answered prayer", "true");
        assertEquals(attached, listeners());
    }

    @Test
    public void firstFiveLaunchesEachShowTheNextTipOnce() {
        // The tips in the order that launches one to five are expected to show them.
        String[] toasts = {"Welcome aboard! Enjoy our app. :)", "Seek the Lord and His strength!",
                "Cast your burden on the Lord!", "Pray without ceasing!", "Call to Me and I will answer you!"};
        for (String toast : toasts) {
            // The count is taken before each launch, so each launch must show exactly one new
            // dialog.
            int shown = ShadowDialog.getShownDialogs().size();
            launch();
            assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // A sixth launch shows no further dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        launch();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void unpaidVisitsCycleThroughAboutPromoAboutAndSupport() {
        // Four unpaid launches in a row are expected to open About, Promo, About and About again.
        for (Class<?> screen : new Class<?>[] {AboutUsActivity.class, PromoActivity.class,
                AboutUsActivity.class, AboutUsActivity.class}) {
            assertEquals(screen.getName(), nextScreen(launch()));
        }
        // The third and fourth About visits are told apart only by their analytics events, so the
        // log messages under the FirebaseAnalytics tag that start with "Start" are collected.
        List<String> starts = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("Start")).collect(Collectors.toList());
        assertEquals(List.of("StartAbout", "StartPromo", "StartAbout2", "StartSupport"), starts);
    }

    @Test
    public void paidVisitsShowThanksEverySixthUntilClosedForever() {
        String thanks = ThanksActivity.class.getName();
        prefs().edit().putBoolean("PAID_SUB", true).apply();
        for (int visit = 1; visit <= 12; visit++) {
            // Thanks appears only on visits 6 and 12, where visit % 6 == 0; every other visit
            // opens nothing.
            assertEquals(visit % 6 == 0 ? thanks : null, nextScreen(launch()));
        }

        // PAID_ONE on its own also counts as paid: with VISIT_COUNT set to 5, the next launch is
        // expected to count as visit six and show thanks.
        prefs().edit().remove("PAID_SUB").putBoolean("PAID_ONE", true).putInt("VISIT_COUNT", 5).apply();
        assertEquals(thanks, nextScreen(launch()));

        // CLOSED_FOREVER suppresses the thanks screen even on the sixth visit.
        prefs().edit().putBoolean("CLOSED_FOREVER", true).putInt("VISIT_COUNT", 5).apply();
        assertNull(nextScreen(launch()));
    }

    @Test
    public void prayerRequestWritesPrayerAndRenamesTheUsersEntries() {
        MainActivity activity = launch();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Seeds a name, an earlier prayer and a comment for this user, so that the rename can be
        // checked across all three.
        db.child("usernames").child(uid).setValue(new Usernames(uid, "Bob"));
        db.child("prayers/old").setValue(new Prayers(uid, "Bob", "an earlier prayer", "old", 1000L));
        db.child("comments/c1").setValue(new Comments(uid, "Bob", "a comment", "old", 1000L));
        // Nine reports against this user stay under the limit of ten checked in
        // tenReportsBlockTheRequest, and the five reports against other owners must not be
        // counted.
        addReports(uid, 9);
        for (int i = 0; i < 5; i++) {
            db.child("reports_unique_owners/other" + i).setValue("someone");
        }

        Dialog dialog = request(activity);
        EditText name = dialog.findViewById(R.id.editName);
        Button ok = dialog.findViewById(R.id.dialogOKbutton);
        // The name is filled in from the usernames entry, and OK stays off while the prayer is
        // still empty.
        assertEquals("Bob", name.getText().toString());
        assertFalse(ok.isEnabled());
        name.setText("Robert");
        ((EditText) dialog.findViewById(R.id.editPrayer)).setText("Please pray for my family.");
        ok.performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals("Your Prayer has been added!", ShadowToast.getTextOfLatestToast());
        Map<?, ?> prayers = (Map<?, ?>) read("prayers");
        assertEquals(2, prayers.size());
        // The new prayer is whichever key is not "old"; its stored uniqueId must equal that pushed
        // key.
        String key = prayers.keySet().stream().filter(k -> !k.equals("old")).findFirst().get().toString();
        Map<?, ?> prayer = (Map<?, ?>) prayers.get(key);
        assertEquals(key, prayer.get("uniqueId"));
        assertEquals("Please pray for my family.", prayer.get("prayer"));
        assertEquals("Robert", prayer.get("username"));
        // The timestamp is stored as a Long, so getCreatedTimestampLong's cast to Number holds.
        assertTrue(prayer.get("timestamp") instanceof Long);
        // Submitting with a new name rewrites the usernames entry and the name on the user's
        // earlier prayer and comment.
        assertEquals("Robert", read("usernames/" + uid + "/username"));
        assertEquals("Robert", read("prayers/old/username"));
        assertEquals("Robert", read("comments/c1/username"));
    }

    @Test
    public void laterChangesToReportsAndNameLeaveTheRequestDialogAlone() {
        MainActivity activity = launch();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        int shown = ShadowDialog.getShownDialogs().size();
        Dialog dialog = request(activity);
        // The report and the name are written after the dialog is already open; only one new
        // dialog may appear, so the listeners behind the request must not show it a second time.
        db.child("reports_unique_owners/late_prayer").setValue(uid);
        db.child("usernames").child(uid).setValue(new Usernames(uid, "Bob"));
        shadowOf(getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

        EditText name = dialog.findViewById(R.id.editName);
        name.setText("Robert");
        ((EditText) dialog.findViewById(R.id.editPrayer)).setText("Please pray for my family.");
        // A name change on the server must not overwrite what the user typed or turn OK off.
        db.child("usernames").child(uid).setValue(new Usernames(uid, "Rob"));
        shadowOf(getMainLooper()).idle();
        assertEquals("Robert", name.getText().toString());
        assertTrue(dialog.findViewById(R.id.dialogOKbutton).isEnabled());
    }

    @Test
    public void tenReportsBlockTheRequest() {
        MainActivity activity = launch();
        // Ten reports owned by this user reach the limit, so the request gives a toast and shows
        // no dialog.
        addReports(FirebaseAuth.getInstance().getCurrentUser().getUid(), 10);
        int shown = ShadowDialog.getShownDialogs().size();

        request(activity);

        assertEquals("Sorry, you have too many complaints!", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void requestNeedsPrayerOf20AndNameOf3AndCapsBoth() {
        // The minimums are a prayer of 20 characters and a name of 3; 19 characters or "Bo" leave
        // OK off.
        Dialog dialog = request(launch());
        EditText name = dialog.findViewById(R.id.editName);
        EditText prayer = dialog.findViewById(R.id.editPrayer);
        Button ok = dialog.findViewById(R.id.dialogOKbutton);

        name.setText("Bob");
        prayer.setText("x".repeat(19));
        assertFalse(ok.isEnabled());
        prayer.setText("x".repeat(20));
        assertTrue(ok.isEnabled());
        name.setText("Bo");
        assertFalse(ok.isEnabled());

        // The fields cap their input: 1300 characters keep 1200 and 30 keep 22, and the capped
        // values still meet the minimums.
        prayer.setText("x".repeat(1300));
        name.setText("y".repeat(30));
        assertEquals(1200, prayer.length());
        assertEquals(22, name.length());
        assertTrue(ok.isEnabled());
    }

    private MainActivity launch() {
        // setup() runs the activity through create, start and resume; the idle then lets the work
        // it posted run before the caller looks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private Dialog request(MainActivity activity) {
        // Idles first so the launch work has settled before the submit menu item is clicked.
        shadowOf(getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_submit_prayer);
        shadowOf(getMainLooper()).idle();
        // Returns the latest dialog shown, which can be an earlier one, such as the tip dialog,
        // when the request is refused; tenReportsBlockTheRequest therefore compares dialog counts.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Each report is a distinct reports_unique_owners key whose value is the reported owner's uid,
     * the shape that the report check counts.
     */
    private void addReports(String owner, int count) {
        for (int i = 0; i < count; i++) {
            db.child("reports_unique_owners/reporter" + i + "_prayer").setValue(owner);
        }
    }

    private static SharedPreferences prefs() {
        // The default preferences of the application, where the tests seed FCM_TOKEN, PAID_SUB,
        // PAID_ONE, VISIT_COUNT and CLOSED_FOREVER.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static String nextScreen(MainActivity activity) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call reports a
        // newer start, or null when the launch started nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private void assertOnlyRow(MainActivity activity, String text, String answered) {
        RecyclerView list = activity.findViewById(R.id.prayerList);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals(text, ((TextView) row.findViewById(R.id.prayerText)).getText().toString());
        // Element 5 of the share button's tag list is the testimony flag, "true" for answered and
        // "false" for active.
        assertEquals(answered, ((List<?>) row.findViewById(R.id.share).getTag()).get(5));
    }
}
