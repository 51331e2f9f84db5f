/*
 * Shows one switch that controls whether pushed notifications are displayed, stored as
 * NOTIFICATION_SWITCH in default shared preferences; MyFirebaseMessagingService reads the same key
 * with the same default of true. Each toggle logs a select-content analytics event named
 * NotificationOn or NotificationOff and writes the new value with apply.
 */
package com.fenvidex.sharemyprayer;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class SettingsActivity extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Switch notification_switch = findViewById(R.id.notification_switch);
        final SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true so the switch starts on when the user has never changed it.
        Boolean notification = sharedPref.getBoolean("NOTIFICATION_SWITCH", true);

        // The switch is set before the listener is attached, so restoring the saved state neither
        // logs an event nor rewrites the preference.
        notification_switch.setChecked(notification);

        notification_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NotificationOn");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NotificationOn");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    sharedPref.edit().putBoolean("NOTIFICATION_SWITCH", true).apply();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "NotificationOff");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "NotificationOff");
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    sharedPref.edit().putBoolean("NOTIFICATION_SWITCH", false).apply();
                }
            }
        });
    }

    /**
     * Any menu item, including the up button, closes the screen; the switch has already saved its
     * value on each change.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

}
