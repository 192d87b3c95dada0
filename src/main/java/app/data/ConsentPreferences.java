/*
 * Reads and writes the data subject identifier and the consent payload in the shared
 * SdkPreferences file. handle replaces the payload, and both getters return "" when their key is
 * absent. getStoredPayloadJson parses the payload string returned by getStoredPayload.
 */
package app.data;

import app.consent.storage.SdkPreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stored consent logging data: the data subject identifier and a consent payload that, when
 * present, is sent in place of the page's one. As a handler it stores the text as that payload.
 */
public class ConsentPreferences implements DataHandler {

    public static final String IDENTIFIER = "OT_DATA_SUBJECT_IDENTIFIER";
    public static final String PAYLOAD = "OT_CONSENT_LOG_PAYLOAD";

    public final SharedPreferences preferences;

    public ConsentPreferences(Context context) {
        this.preferences = new SdkPreferences(context).preferences;
    }

    @Override
    public void handle(String text) {
        // apply updates the in-memory value at once and writes to disk in the background. Passing
        // null for the text removes the entry, as SharedPreferences defines.
        preferences.edit().putString(PAYLOAD, text).apply();
    }

    public String getIdentifier() {
        return preferences.getString(IDENTIFIER, "");
    }

    public String getStoredPayload() {
        return preferences.getString(PAYLOAD, "");
    }

    /**
     * @return the stored payload as JSON, null when it is missing or not a JSON object
     */
    public JSONObject getStoredPayloadJson() {
        try {
            // A missing payload reads as "", which is not valid JSON, so that case also logs and
            // returns null.
            return new JSONObject(getStoredPayload());
        } catch (JSONException e) {
            OTLogger.f("ConsentPreferences", "stored payload is not JSON: " + e.getMessage());
            return null;
        }
    }
}
