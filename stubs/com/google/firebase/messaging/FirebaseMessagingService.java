// Stand-in for Firebase Cloud Messaging's class of that name: a service that nothing binds to.
// No messages arrive here on their own; subclasses override onMessageReceived, and tests call
// it with a RemoteMessage they make.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
