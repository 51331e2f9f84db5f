/*
 * Turns each incoming push message into a system notification that opens MainActivity with the
 * prayer id and reply user as extras. onMessageReceived reads prayerId, replyToUser, title and
 * message from the data payload, lets a notification payload replace title and body, and passes
 * all four to sendNotification. sendNotification returns early when the NOTIFICATION_SWITCH
 * preference, written by SettingsActivity, is false; otherwise it logs an analytics event and
 * posts the notification.
 */
package com.fenvidex.sharemyprayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseMessagingServce";
    /**
     * Starts at a random value from 0 to 59999 for each service instance and serves as both the
     * PendingIntent request code and the notification id.
     */
    private int notificationId = new Random().nextInt(60000);
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Fetched here because sendNotification logs through this field.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // All four stay null when there is no data payload, so a notification-only message opens
        // MainActivity without extras.
        String replyToUser = null, prayerId = null, title = null, message = null;
        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            replyToUser = data.get("replyToUser");
            prayerId = data.get("prayerId");
            title = data.get("title");
            message = data.get("message");
        }

        // A notification payload overrides title and message
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        sendNotification(title, message, prayerId, replyToUser);
    }

    /**
     * Create and show a simple notification containing the received FCM message,
     * unless notifications are switched off in the settings.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, String prayerId, String replyToUser) {

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so notifications appear until the user turns them off.
        Boolean notification_switch = sharedPref.getBoolean("NOTIFICATION_SWITCH", true);

        if (!notification_switch) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NotificationReceived");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NotificationReceived");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("replyToUser",replyToUser);
        intent.putExtra("prayerId",prayerId);
        // If MainActivity is already in the task, activities above it are closed and it receives
        // this intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // A different request code for each notification keeps each PendingIntent with its own
        // extras; FLAG_ONE_SHOT lets it be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.ic_notification_icon)
                        .setContentIntent(pendingIntent)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setSound(defaultSoundUri);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = notificationBuilder.build();
        // The next message gets the next id and request code, so this notification stays.
        notificationManager.notify(notificationId++, notification);
    }
}
