/*
 * Stores the text it is handed under OT_COOKIE_DATA in the shared SdkPreferences file, replacing
 * any earlier value. apply writes it to disk in the background.
 */
package app.data;

import app.consent.storage.SdkPreferences;

import android.content.Context;

/**
 * Stores the consent cookie data in the internal preferences.
 */
public class CookieDataHandler implements DataHandler {

    public static final String KEY = "OT_COOKIE_DATA";

    public final Context context;

    public CookieDataHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(String text) {
        new SdkPreferences(context).preferences.edit().putString(KEY, text).apply();
    }
}
