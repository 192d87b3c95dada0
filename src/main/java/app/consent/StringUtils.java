/*
 * Holds the preference key of the stored SDK data and string helpers: a null-or-empty test, a
 * single-level folder name derived from a path or URL, and a reader of the stored SDK data.
 */
package app.consent;

import app.consent.storage.SdkPreferences;

import android.content.Context;

/**
 * String helpers of the consent library.
 */
public class StringUtils {

    /**
     * Key of the stored SDK data in the internal preferences.
     */
    public static final String SDK_DATA = "OT_SDK_DATA";

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Folder name for a directory path or URL: its last non-empty path segment (query and fragment
     * dropped), with every character other than letters, digits, '_' and '-' turned into '_', so the
     * name is always one level and never "." or "..". Null, empty or segment-less input gives "".
     */
    public static String getFolderName(String directory) {
        if (isNullOrEmpty(directory)) {
            return "";
        }
        String[] parts = directory.replaceAll("[?#].*$", "").split("/");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty()) {
                return parts[i].replaceAll("[^A-Za-z0-9_-]", "_");
            }
        }
        return "";
    }

    /**
     * @return the stored SDK data, "" when none is stored
     */
    public String getSdkData(Context context) {
        // Reads from the same SdkPreferences file that the data handlers write to.
        return new SdkPreferences(context).preferences.getString(SDK_DATA, "");
    }
}
