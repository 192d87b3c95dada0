/*
 * Stores the text under OT_VENDOR_CONSENT in the shared SdkPreferences file, overwriting the
 * previous value. apply writes to disk in the background, and a null text removes the entry.
 */
package app.data;

import app.consent.storage.SdkPreferences;

import android.content.Context;

/**
 * Stores the vendor consent string in the internal preferences.
 */
public class VendorConsentHandler implements DataHandler {

    public static final String KEY = "OT_VENDOR_CONSENT";

    public final Context context;

    public VendorConsentHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(String text) {
        new SdkPreferences(context).preferences.edit().putString(KEY, text).apply();
    }
}
