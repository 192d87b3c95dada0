/*
 * Stand-in for the consent SDK's logger (the SDK is served by no registry): b debug, f error,
 * h info, j warning, all written to android.util.Log.
 */
package com.onetrust.otpublisherssdk.Logger;

import android.util.Log;

public final class OTLogger {

    private OTLogger() {
    }

    public static void b(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void f(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void h(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void j(String tag, String msg) {
        Log.w(tag, msg);
    }
}
