/*
 * Robolectric tests of what a user can do from an expanded prayer row in MainActivity and from the
 * PrayerActivity detail screen: viewing, sharing, amens, reports, comments, marking a prayer
 * answered, editing, deleting and reposting. Before each test the database is reset, MainActivity
 * is launched, any intents queued by the launch are cleared, and a second user, olga, is given a
 * name and the notification token "tok". The tests seed prayers with a chosen age through
 * prayer(), drive views through click(), which idles after each tap, and then check stored paths
 * with read() and count(). Small helpers turn visible actions, counts, chips and notification
 * tokens into short strings, so that each assertion compares one line.
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static com.fenvidex.sharemyprayer.ServerData.read;
import static com.fenvidex.sharemyprayer.ServerData.db;
import static com.fenvidex.sharemyprayer.ServerData.idle;
import static com.fenvidex.sharemyprayer.ServerData.listeners;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 to 15: the actions of a prayer row (MyViewHolder) and of the detail screen (PrayerActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrayerActionsTest {

    /**
     * One day in milliseconds, 86,400,000; prayer ages and the repost time window are given in
     * multiples of it.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    // The first five are what a repost clears; delete and the report removal clear all seven.
    private static final String[] RELATED = {"comments", "amens", "amens_new", "shares", "shares_new", "testimonies", "testimonies_new"};
    /**
     * The action views whose visibility shown() reports, in this order.
     */
    private static final int[] ACTIONS = {R.id.reportLayout, R.id.edit, R.id.delete, R.id.repray, R.id.answered};

    private MainActivity main;
    /**
     * Set by detail(); a test destroys it to check that the detail screen releases its listeners.
     */
    private ActivityController<PrayerActivity> detailScreen;
    /**
     * The uid of the signed-in test user, filled in after the launch signs in.
     */
    private String me;

    @Before
    public void launchWithOtherUser() {
        ServerData.reset();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Drops any screen that the launch's visit logic started, so that later
        // getNextStartedActivity calls see only intents from the test.
        shadowOf(main).clearNextStartedActivities();
        me = FirebaseAuth.getInstance().getCurrentUser().getUid();
        db("usernames/olga").setValue(new Usernames("olga", "Olga"));
        // olga's users entry holds the token that her notifications are expected to carry.
        db("users/olga").setValue(new Users("olga", "tok"));
    }

    @Test
    public void tapRecordsViewShowsCountsAndCommentsAndSecondTapFolds() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        // Two comments with timestamps 1 and 2, plus one share, one amen and one report, give the
        // counts "1 1 2 1" in counts()'s order: shares, amens, comments and reports.
        db("comments").push().setValue(new Comments("u1", "Uma", "older", id, 1L));
        db("comments").push().setValue(new Comments("u2", "Ugo", "newer", id, 2L));
        db("prayers_shared_new/u1_" + id).setValue(new Shares("u1", id, 1L));
        db("prayers_prayed_new/u1_" + id).setValue(new Amens("u1", id, 1L));
        db("reports_unique/u1_" + id).setValue(new Reports("u1", id, "spam", 1L));

        View row = expand("Heal my friend");
        // The listener count with the row open; folding and opening again must come back to it.
        int open = listeners();

        // Opening the row records this user's tap under all_taps and sets count_taps to 1.
        assertNotNull(read("all_taps/" + id + "/" + me));
        assertEquals(1L, read("count_taps/" + id));
        assertTrue(text(row, R.id.date).endsWith(", 1 view."));
        assertEquals("1 1 2 1", counts(row));
        // Comments are listed newest first, so Ugo (timestamp 2) comes before Uma (timestamp 1).
        assertEquals("Comments:\n\nUgo: newer\n\nUma: older\n\nAdd a comment", text(row, R.id.comments));
        // On another user's prayer, reporting is the only action offered.
        assertEquals("reportLayout", shown(row));
        click(row);
        assertEquals(View.GONE, row.findViewById(R.id.shareLayout).getVisibility());
        // The third click opens the row again and counts a second tap, giving "2 views".
        click(row);
        assertTrue(text(row, R.id.date).endsWith(", 2 views."));
        assertEquals(open, listeners()); // folding let go of what the first unfold attached
    }

    @Test
    public void ownRowOffersOwnerActionsAndRepostOnlyAfterTwoDays() {
        // Ages of two days plus and minus a minute fall either side of the two-day repost limit,
        // so only the older row offers repray.
        prayer(me, "Me", "Old request", 2 * DAY + 60000);
        prayer(me, "Me", "New request", 2 * DAY - 60000);
        View old = row("Old request");
        View young = row("New request");
        click(old);
        click(young);

        assertEquals("edit delete repray answered", shown(old));
        assertEquals("edit delete answered", shown(young));
    }

    @Test
    public void shareFromRowOpensChooserRecordsShareAndNotifiesAuthor() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);

        click(expand("Heal my friend").findViewById(R.id.share));

        // Sharing starts a chooser that wraps an ACTION_SEND intent whose subject names the
        // author.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Prayer by Olga", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // A share leaves one shares_new entry, a per-user marker keyed uid_prayerId, and a
        // notification to olga's token.
        assertEquals(1, count("shares_new"));
        assertNotNull(read("prayers_shared_new/" + me + "_" + id));
        assertEquals("tok", notifiedTokens());
    }

    @Test
    public void ownPrayerOrAuthorWithoutTokenIsNotNotified() {
        // olga's token is emptied and the user is given one of their own, so neither amen should
        // notify: one prayer has no token and the other is the user's own.
        db("users/olga").setValue(new Users("olga", ""));
        db("users/" + me).setValue(new Users(me, "mine"));
        prayer("olga", "Olga", "Heal my friend", DAY);
        prayer(me, "Me", "Bless my work", DAY);
        View others = row("Heal my friend");
        View own = row("Bless my work");

        click(expand(others).findViewById(R.id.amen));
        click(expand(own).findViewById(R.id.amen));

        // Both amens are still recorded even though no notification is written.
        assertEquals(2, count("amens_new"));
        assertNull(read("notifications"));
    }

    @Test
    public void reportFromRowIsRecordedAndTwoReportersKeepThePrayer() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        // One earlier reporter plus this user makes two distinct reports, which is not enough to
        // remove the prayer.
        db("reports_unique/u1_" + id).setValue(new Reports("u1", id, "spam", 1L));

        click(expand("Heal my friend").findViewById(R.id.report));
        confirm();

        assertEquals(1, count("reports_new"));
        assertNotNull(read("reports_unique/" + me + "_" + id));
        // The owner entry is keyed like the unique report, uid_prayerId, with the reported author
        // as its value.
        assertEquals("olga", read("reports_unique_owners/" + me + "_" + id));
        assertNotNull(read("prayers/" + id));
    }

    @Test
    public void thirdDistinctReportFromRowRemovesPrayerAndRelatedNodes() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        // With two earlier reporters, this user's report is the third, which removes the prayer
        // and all seven related nodes.
        db("reports_unique/u1_" + id).setValue(new Reports("u1", id, "spam", 1L));
        db("reports_unique/u2_" + id).setValue(new Reports("u2", id, "spam", 1L));
        seedRelated(id);

        click(expand("Heal my friend").findViewById(R.id.report));
        confirm();

        assertNull(read("prayers/" + id));
        assertRelatedGone(RELATED.length);
    }

    @Test
    public void commentFromRowSavesCommentAndNameAndNotifiesAuthor() {
        db("usernames/" + me).setValue(new Usernames(me, "Bob"));
        // An earlier comment on another prayer and the user's own prayer both carry the old name,
        // so the rename can be checked across nodes.
        db("comments").push().setValue(new Comments(me, "Bob", "earlier", "elsewhere", 1L));
        String own = prayer(me, "Bob", "Bless my work", DAY);
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        View row = expand("Heal my friend");
        // With no comments, the comments view shows only the add link.
        assertEquals("Add a comment", text(row, R.id.comments));

        click(row.findViewById(R.id.comment));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bob", ((EditText) dialog.findViewById(R.id.editName)).getText().toString());
        type(dialog, R.id.editName, "Bobby");
        type(dialog, R.id.editComment, "Praying for you");
        click(dialog.findViewById(R.id.commentOKbutton));

        assertEquals("Comments:\n\nBobby: Praying for you\n\nAdd a comment", text(row, R.id.comments));
        assertEquals("Bobby", read("usernames/" + me + "/username"));
        assertNotNull(read("prayers_commented_new/" + me + "_" + id));
        assertEquals("Bobby", read("prayers/" + own + "/username"));
        // Every comment by this user, including the one on the other prayer, takes the new name.
        for (Object comment : ((Map<?, ?>) read("comments")).values()) {
            assertEquals("Bobby", ((Map<?, ?>) comment).get("username"));
        }
        assertEquals("tok", notifiedTokens());
    }

    @Test
    public void answeredFromRowMovesPrayerKeepingItsTimeAndShowsTestimony() {
        String id = prayer(me, "Me", "Heal my friend", DAY);
        // The original timestamp is kept, so that the moved copy can be shown to keep it.
        Object posted = read("prayers/" + id + "/timestamp");

        click(expand("Heal my friend").findViewById(R.id.answered));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.editTestimony, "She is well again");
        click(dialog.findViewById(R.id.testimonyOKbutton));

        // Answering removes the prayer from prayers and writes it under prayers_answered with the
        // same key and time.
        assertNull(read("prayers/" + id));
        assertEquals(posted, read("prayers_answered/" + id + "/timestamp"));
        assertEquals("She is well again", read("testimonies_new/" + id + "/testimony"));
        // The testimony shows in the row after switching to the answered tab.
        click(main.findViewById(R.id.answered_prayers));
        assertEquals("Testimony by Me:\n\nShe is well again", text(expand("Heal my friend"), R.id.testimony));
    }

    @Test
    public void answeredPrayerTakesNoAmenInRowOrDetailScreen() {
        // The prayer exists only under prayers_answered, so both its row and its detail screen
        // must refuse an amen.
        db("prayers_answered/a1").setValue(new Prayers("olga", "Olga", "Heal my friend", "a1", 1000L));
        click(main.findViewById(R.id.answered_prayers));

        click(expand("Heal my friend").findViewById(R.id.amen));
        assertEquals("This prayer has been answered!", ShadowToast.getTextOfLatestToast());
        click(detail("Heal my friend").findViewById(R.id.amen));
        assertEquals("This prayer has been answered!", ShadowToast.getTextOfLatestToast());

        // A refused amen writes neither the amen nor the per-user marker.
        assertNull(read("amens_new"));
        assertNull(read("prayers_prayed_new"));
    }

    @Test
    public void detailScreenShowsPrayerCountsCommentsAndNamedChips() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        // u1 has a usernames entry and u2 does not, so u1's chips read Uma and u2's read
        // Anonymous.
        db("usernames/u1").setValue(new Usernames("u1", "Uma"));
        db("comments").push().setValue(new Comments("u1", "Uma", "Praying", id, 1L));
        db("prayers_commented_new/u1_" + id).setValue(new Amens("u1", id, 1L));
        db("prayers_shared_new/u1_" + id).setValue(new Shares("u1", id, 1L));
        db("prayers_prayed_new/u2_" + id).setValue(new Amens("u2", id, 1L));
        db("reports_unique/u2_" + id).setValue(new Reports("u2", id, "spam", 1L));
        // u1 has viewed the prayer before; opening it adds this user, who has no name, so the
        // viewers are Anonymous and Uma.
        db("all_taps/" + id + "/u1").setValue(new Shares("u1", id, 1L));
        idle();
        // Taken after the idle so the count covers only what MainActivity holds before the detail
        // screen opens.
        int before = listeners();

        View screen = detail("Heal my friend");

        assertEquals("Olga", text(screen, R.id.username));
        assertEquals("Heal my friend", text(screen, R.id.prayerText));
        assertTrue(text(screen, R.id.date).endsWith(", 1 view."));
        assertNotNull(read("all_taps/" + id + "/" + me));
        assertEquals("1 1 1 1", counts(screen));
        assertEquals("Comments:\n\nUma: Praying\n\nAdd a comment", text(screen, R.id.comments));
        assertEquals("reportLayout", shown(screen));
        assertEquals("[Uma]", chips(screen, R.id.shared_by_layout));
        assertEquals("[Anonymous]", chips(screen, R.id.prayed_by_layout));
        assertEquals("[Uma]", chips(screen, R.id.commented_by_layout));
        assertEquals("[Anonymous]", chips(screen, R.id.reported_by_layout));
        assertEquals("[Anonymous, Uma]", chips(screen, R.id.viewed_by_layout));

        // A named chip opens ShowProfileActivity with that user's id as USER_ID.
        click(((ViewGroup) screen.findViewById(R.id.shared_by_layout)).getChildAt(0));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("u1", profile.getStringExtra("USER_ID"));
        // An Anonymous chip has no profile to open and gives a toast instead.
        click(((ViewGroup) screen.findViewById(R.id.prayed_by_layout)).getChildAt(0));
        assertEquals("This user has no profile!", ShadowToast.getTextOfLatestToast());

        // Destroying the detail screen must detach every listener it attached.
        detailScreen.destroy();
        assertEquals(before, listeners());
    }

    @Test
    public void amenOnDetailScreenCountsOncePerUserAndNotifiesAuthor() {
        String id = prayer("olga", "Olga", "Heal my friend", DAY);
        View screen = detail("Heal my friend");

        // Two taps write two amens_new entries and two notifications, but the marker keyed
        // uid_prayerId is written once, so the shown count stays 1.
        click(screen.findViewById(R.id.amen));
        click(screen.findViewById(R.id.amen));

        assertEquals(2, count("amens_new"));
        assertNotNull(read("prayers_prayed_new/" + me + "_" + id));
        assertEquals("1", text(screen, R.id.numberOfAmens));
        assertEquals("tok tok", notifiedTokens());
    }

    @Test
    public void editOnDetailScreenOfYoungOwnPrayerUpdatesTextAndName() {
        String id = prayer(me, "Me", "Heal my friend", DAY);
        View screen = detail("Heal my friend");
        // A one-day-old prayer of the user's own offers edit, delete and answered, but not repray.
        assertEquals("edit delete answered", shown(screen));

        click(screen.findViewById(R.id.edit));
        Dialog dialog = ShadowDialog.getLatestDialog();
        type(dialog, R.id.editName, "Mia");
        type(dialog, R.id.editPrayer, "Heal my friend and family");
        click(dialog.findViewById(R.id.dialogOKbutton));

        // Editing rewrites the prayer text and name and also the usernames entry.
        assertEquals("Heal my friend and family", read("prayers/" + id + "/prayer"));
        assertEquals("Mia", read("prayers/" + id + "/username"));
        assertEquals("Mia", read("usernames/" + me + "/username"));
    }

    @Test
    public void deleteOnDetailScreenRemovesPrayerAndRelatedNodesAfterConfirming() {
        String id = prayer(me, "Me", "Heal my friend", DAY);
        // A copy under prayers_answered with the same key is removed as well by the delete.
        db("prayers_answered/" + id).setValue(new Prayers(me, "Me", "Heal my friend", id, 1000L));
        seedRelated(id);

        click(detail("Heal my friend").findViewById(R.id.delete));
        confirm();

        assertNull(read("prayers/" + id));
        assertNull(read("prayers_answered/" + id));
        assertRelatedGone(RELATED.length);
    }

    @Test
    public void repostOnDetailScreenPostsUnderNewKeyAndTimeAndRemovesOldEntry() {
        // Three days old, past the two-day limit, so repray is offered.
        String id = prayer(me, "Me", "Heal my friend", 3 * DAY);
        seedRelated(id);

        click(detail("Heal my friend").findViewById(R.id.repray));
        confirm();

        Map<?, ?> prayers = (Map<?, ?>) read("prayers");
        // The prayer is written again under a new key with a fresh time, the old key is gone, and
        // the first five related nodes are cleared.
        assertEquals(1, prayers.size());
        String key = (String) prayers.keySet().iterator().next();
        Map<?, ?> reposted = (Map<?, ?>) prayers.get(key);
        assertFalse(key.equals(id));
        assertEquals(key, reposted.get("uniqueId"));
        assertEquals("Heal my friend", reposted.get("prayer"));
        // The new timestamp must be within the last day, unlike the three-day-old original.
        assertTrue((Long) reposted.get("timestamp") > System.currentTimeMillis() - DAY);
        assertRelatedGone(5);
    }

    @Test
    public void dialogsEnableOkOnlyAtTheirMinimumLengths() {
        prayer(me, "Me", "Heal my friend", DAY);
        View screen = detail("Heal my friend");

        click(screen.findViewById(R.id.comment));
        // The comment dialog needs a comment and a name of at least 3 characters: "Hey" alone is
        // off because the name is still short, "Bo" is off, "Bob" turns it on, and the two-letter
        // comment "He" turns it off again.
        assertEquals("off off on off", okAfter(R.id.commentOKbutton,
                R.id.editComment, "Hey", R.id.editName, "Bo", R.id.editName, "Bob", R.id.editComment, "He"));
        click(screen.findViewById(R.id.edit));
        // The edit dialog needs a name of 3 and a prayer of 20: the text of 19 characters keeps OK
        // off, the one of 20 turns it on, and the name "Mi" turns it off.
        assertEquals("off off on off", okAfter(R.id.dialogOKbutton, R.id.editName, "Mia",
                R.id.editPrayer, "Nineteen characters", R.id.editPrayer, "Twenty characters!!!", R.id.editName, "Mi"));
        click(screen.findViewById(R.id.answered));
        // The testimony needs 10 characters: "Nine char" has 9 and is off, "Ten chars!" has 10 and
        // is on.
        assertEquals("off on", okAfter(R.id.testimonyOKbutton, R.id.editTestimony, "Nine char", R.id.editTestimony, "Ten chars!"));
    }

    // Puts a prayer into prayers as the server holds it, posted age ms ago, and returns its key.
    private String prayer(String userId, String name, String text, long age) {
        // The pushed key doubles as the stored uniqueId, as in prayers written by the app; the
        // idle lets the list show the new row.
        String id = db("prayers").push().getKey();
        db("prayers/" + id).setValue(new Prayers(userId, name, text, id, System.currentTimeMillis() - age));
        idle();
        return id;
    }

    /**
     * Writes one child under each of the seven related nodes, carrying the prayer id, so that
     * removal can be checked node by node.
     */
    private void seedRelated(String id) {
        for (String node : RELATED) {
            db(node).push().setValue(new Comments("u1", "Uma", "Praying", id, 1L));
        }
    }

    /**
     * Checks the first nodes entries of RELATED, so 5 covers what a repost clears and 7 covers
     * all; the node name is the failure message.
     */
    private void assertRelatedGone(int nodes) {
        for (int i = 0; i < nodes; i++) {
            assertNull(RELATED[i], read(RELATED[i]));
        }
    }

    /**
     * Searches only the rows the RecyclerView has laid out, and fails the test if none shows the
     * text.
     */
    private View row(String text) {
        RecyclerView list = main.findViewById(R.id.prayerList);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.prayerText).equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private View expand(String text) {
        return expand(row(text));
    }

    /**
     * A click toggles the row, so calling this on a row that is already open folds it.
     */
    private View expand(View row) {
        click(row);
        return row;
    }

    // Opens the detail screen through the row's expand-full icon and returns its content view.
    private View detail(String text) {
        // Robolectric only records the started intent, so the test builds PrayerActivity from it
        // and keeps the controller in detailScreen.
        click(row(text).findViewById(R.id.expandfull));
        Intent intent = shadowOf(main).getNextStartedActivity();
        detailScreen = Robolectric.buildActivity(PrayerActivity.class, intent).setup();
        idle();
        return detailScreen.get().findViewById(android.R.id.content);
    }

    /**
     * Idles after each tap so database writes, listener callbacks and dialogs have run before the
     * next step.
     */
    private void click(View view) {
        view.performClick();
        idle();
    }

    private void confirm() {
        // Presses the positive button of the latest confirmation dialog, as used for report,
        // delete and repost.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static void type(Dialog dialog, int field, String value) {
        ((EditText) dialog.findViewById(field)).setText(value);
    }

    // Types each value into its field of the latest dialog and tells after each whether OK is on.
    private static String okAfter(int ok, Object... fieldsAndValues) {
        // Arguments come in pairs of a field id and the text to type; for example, two pairs give
        // a result such as "off on".
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder states = new StringBuilder();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            type(dialog, (Integer) fieldsAndValues[i], (String) fieldsAndValues[i + 1]);
            states.append(dialog.findViewById(ok).isEnabled() ? "on " : "off ");
        }
        return states.toString().trim();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The order is shares, amens, comments and reports, so "1 1 2 1" means two comments and one of
     * each of the others.
     */
    private static String counts(View root) {
        return text(root, R.id.numberOfShares) + " " + text(root, R.id.numberOfAmens) + " "
                + text(root, R.id.numberOfComments) + " " + text(root, R.id.numberOfReports);
    }

    /**
     * Lists the resource names of the visible ACTIONS in array order, for example "edit delete
     * answered".
     */
    private static String shown(View root) {
        StringBuilder names = new StringBuilder();
        for (int id : ACTIONS) {
            if (root.findViewById(id).getVisibility() == View.VISIBLE) {
                names.append(root.getResources().getResourceEntryName(id)).append(' ');
            }
        }
        return names.toString().trim();
    }

    private static String chips(View root, int layout) {
        ViewGroup group = root.findViewById(layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            names.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        // Sorting makes the result independent of the order in which chips arrive, for example
        // "[Anonymous, Uma]".
        Collections.sort(names);
        return names.toString();
    }

    private String notifiedTokens() {
        // Joins the token of each notification with spaces, so two notifications to olga read "tok
        // tok".
        Map<?, ?> notifications = (Map<?, ?>) read("notifications");
        StringBuilder tokens = new StringBuilder();
        for (Object notification : notifications.values()) {
            tokens.append(((Map<?, ?>) notification).get("token")).append(' ');
        }
        return tokens.toString().trim();
    }

    private int count(String path) {
        Object value = read(path);
        // An absent node counts as zero children.
        return value == null ? 0 : ((Map<?, ?>) value).size();
    }
}
