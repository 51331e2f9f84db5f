// Stand-in for Firebase Instance ID's class of that name: a service that nothing binds to.
// Subclasses override onTokenRefresh; nothing calls it here except tests.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onTokenRefresh() {
    }
}
