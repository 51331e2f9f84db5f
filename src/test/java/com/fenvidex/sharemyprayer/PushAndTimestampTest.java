/*
 * Tests the messaging service, the token service and the timestamp conversion. receive() hands the
 * service a message whose data fields never change and whose notification title and body vary,
 * then returns every notification posted so far. The tests check the data text, that a
 * notification payload overrides it, that NOTIFICATION_SWITCH set to false posts nothing, and that
 * a notification's tap intent sends MainActivity on to ProfileActivity. The token test follows a
 * refreshed token from preferences into the users node on the next launch.
 */
package com.fenvidex.sharemyprayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PushAndTimestampTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test method, so each test gets its own service.
     */
    private final MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

    @Before
    public void clearDatabase() {
        // Empties the database so the token test reads only what its own launch writes.
        FirebaseDatabase.getInstance().getReference().removeValue();
        shadowOf(getMainLooper()).idle();
    }

    private List<Notification> receive(String title, String body) {
        Map<String, String> data = new HashMap<>();
        // These data fields give the notification's text when the message carries no notification
        // title and body.
        data.put("title", "Bob prayed");
        data.put("message", "for your prayer");
        data.put("prayerId", "p1");
        data.put("replyToUser", "bob");
        service.onMessageReceived(new RemoteMessage(data, title, body));
        // The list is cumulative, holding earlier notifications too.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    @Test
    public void messageNotifiesAndItsTapOpensProfile() {
        // No payload, so the data fields give the title and text.
        Notification notification = receive(null, null).get(0);
        assertEquals("Bob prayed", shadowOf(notification).getContentTitle().toString());
        assertEquals("for your prayer", shadowOf(notification).getContentText().toString());

        // The tap intent carries replyToUser from the data; launching MainActivity with it opens
        // ProfileActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("bob", tap.getStringExtra("replyToUser"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        shadowOf(getMainLooper()).idle();
        shadowOf(main).getNextStartedActivity(); // the visit cycle's screen, started after the profile
        assertEquals(ProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second message posts its own notification rather than replacing the first.
        assertEquals(2, receive("Someone just prayed!", "Tap to view").size()); // the first one stays
    }

    @Test
    public void switchOffPostsNothingAndNotificationPayloadWins() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("NOTIFICATION_SWITCH", false).apply();
        // With the switch off, nothing is posted.
        assertTrue(receive(null, null).isEmpty());

        prefs.edit().putBoolean("NOTIFICATION_SWITCH", true).apply();
        // The payload's title and body replace the data's title and message.
        Notification notification = receive("New comment", "Amen to that").get(0);
        assertEquals("New comment", shadowOf(notification).getContentTitle().toString());
        assertEquals("Amen to that", shadowOf(notification).getContentText().toString());
    }

    @Test
    public void refreshedTokenIsWrittenOnNextLaunch() {
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        // The refreshed token is stored in preferences under FCM_TOKEN.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(context).getString("FCM_TOKEN", null));

        // Launching MainActivity writes that token into the user's node under users.
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        // A one-element array lets the anonymous listener hand its value back.
        final String[] stored = new String[1];
        FirebaseDatabase.getInstance().getReference("users")
                .child(FirebaseAuth.getInstance().getCurrentUser().getUid())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        stored[0] = snapshot.getValue(Users.class).getFcmToken();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The single-value callback runs only once the main looper idles.
        shadowOf(getMainLooper()).idle();
        assertEquals(token, stored[0]);
    }

    @Test
    public void localTimestampIsLessTheZoneOffset() {
        TimeZone saved = TimeZone.getDefault();
        // Berlin's offset differs between the two instants, so both summer and winter time are
        // checked.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // 13 Sep 2020, summer time: two hours ahead of UTC.
            assertEquals(1600000000000L - 7200000L, MyViewHolder.convertLocalTimestamp(1600000000000L));
            // 14 Nov 2023, winter time: one hour ahead.
            assertEquals(1700000000000L - 3600000L, MyViewHolder.convertLocalTimestamp(1700000000000L));
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(saved);
        }
    }
}
