/*
 * Stand-in for Firebase's instance id: the push service can't be had here. getToken() gives this
 * device's push token, made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    /**
     * Firebase's getToken can return null early; this never does.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The device's push token. */
    public String getToken() {
        return token;
    }
}
