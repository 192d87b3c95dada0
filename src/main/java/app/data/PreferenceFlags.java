/*
 * Writes the valid and outdated flags of the stored SDK data to the shared SdkPreferences file.
 */
package app.data;

import app.consent.storage.SdkPreferences;

import android.content.Context;

/**
 * The two SDK data flags kept in the internal preferences.
 */
public class PreferenceFlags {

    public static final String DATA_VALID = "OT_SDK_DATA_VALID";
    public static final String DATA_OUTDATED = "OT_SDK_DATA_OUTDATED";

    public final Context context;

    public PreferenceFlags(Context context) {
        this.context = context;
    }

    /**
     * @param dataValid    whether the stored SDK data is valid
     * @param dataOutdated whether the stored SDK data must be downloaded again
     */
    public void update(boolean dataValid, boolean dataOutdated) {
        // Both puts go through one editor and one apply, so the two flags change together in
        // memory. They are independent, so update(true, true) is accepted as given.
        new SdkPreferences(context).preferences.edit()
                .putBoolean(DATA_VALID, dataValid)
                .putBoolean(DATA_OUTDATED, dataOutdated)
                .apply();
    }
}
