/*
 * Stores the current messaging registration token under FCM_TOKEN in default shared preferences
 * whenever the token is refreshed; sendRegistrationToServer only writes that preference.
 */
package com.fenvidex.sharemyprayer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService  extends FirebaseInstanceIdService{

    private SharedPreferences sharedPref;

    /**
     * Called if InstanceID token is updated. Stores the current token.
     */
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // The preferences field must be set before sendRegistrationToServer, which uses it
        // directly.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        sharedPref.edit().putString("FCM_TOKEN", token).apply();
    }
}
