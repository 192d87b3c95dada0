/*
 * Stand-in for Firebase Cloud Messaging's service base class: the push service can't be had here.
 * The host that delivers a push calls onMessageReceived, or onNewToken, on the service that the
 * manifest declares with the com.google.firebase.MESSAGING_EVENT filter.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's class, no incoming intent reaches these callbacks here.
 */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
