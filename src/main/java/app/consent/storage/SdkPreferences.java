/*
 * Opens the one private SharedPreferences file that the consent and data classes share. Every
 * instance reaches the same file whatever Context builds it, and Android hands back the same
 * SharedPreferences object for the same name.
 */
package app.consent.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's internal preferences file, which holds its stored data, flags and consent payloads.
 */
public class SdkPreferences {

    public static final String FILE_NAME = "com.onetrust.otpublisherssdk.Internal.preference";

    public final SharedPreferences preferences;

    public SdkPreferences(Context context) {
        this.preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
