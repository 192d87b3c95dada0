/*
 * Turns the stored SDK data string into 1 or 0 by checking that it parses as a JSON object with at
 * least one key.
 */
package app;

import android.content.Context;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the stored SDK data.
 */
public class SdkDataEvaluator {

    public final Context context;

    public SdkDataEvaluator(Context context) {
        this.context = context;
    }

    /**
     * @param sdkData the stored SDK data
     * @return 1 when the data is a non-empty JSON object, 0 otherwise
     */
    public int evaluate(String sdkData) {
        // Because of the trim, whitespace-only text counts as empty and gives 0 without any
        // parsing.
        if (sdkData == null || sdkData.trim().isEmpty()) {
            return 0;
        }
        try {
            // "{}" parses but has no keys and gives 0, while a top-level array such as "[1]"
            // throws JSONException and also gives 0, after the parse message is logged.
            return new JSONObject(sdkData).length() > 0 ? 1 : 0;
        } catch (JSONException e) {
            OTLogger.j("SdkDataEvaluator", "invalid SDK data: " + e.getMessage());
            return 0;
        }
    }
}
