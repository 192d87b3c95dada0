package app.consent;

import app.SdkDataEvaluator;
import app.data.PreferenceFlags;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser to process domains and their parent custom group ids.
 */
public class DomainDataParser {

    public final Context context;
    public final String key;

    public DomainDataParser(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    /**
     * Surround string with quotes
     */
    public String quote(String value) {
        if (TextUtils.isEmpty(value)) {
            return "\"\"";
        }
        // abc becomes "abc".
        return "\"" + value + "\"";
    }

    /**
     * Parse domains and their parent information and save it in a hashmap.
     *
     * @param domainArray json array of domains and their parent
     */
    public final void parseDomains(JSONArray domainArray) {
        // map to save domain and parent data
        Map<String, String> parentMap = new HashMap<>();

        // Entries whose CustomGroupId cannot be read are logged and skipped. A repeated group id
        // overwrites the earlier parent.
        for (int i = 0; i < domainArray.length(); ++i) {
            try {
                JSONObject domain = (JSONObject) domainArray.get(i);
                String groupId = domain.getString("CustomGroupId");
                String parent = domain.has("Parent") ? domain.getString("Parent") : "";
                // The quotes make toString read like {"g1"="p1"}, with a missing Parent stored as
                // "". HashMap order is unspecified.
                parentMap.put(quote(groupId), quote(parent));
            } catch (JSONException e) {
                OTLogger.f("DomainDataParser", "JSON exception = " + e.toString());
            }
        }

        SharedPreferences prefs = context.getSharedPreferences("com.onetrust.otpublisherssdk.Internal.preference", Context.MODE_PRIVATE);
        // Stored even when every entry failed, in which case the value is "{}".
        prefs.edit().putString("DOMAIN_PARENT_ID_MAP", parentMap.toString()).apply();
        OTLogger.h("DomainDataParser", "parent map = " + parentMap.toString());

        String sdkData = new StringUtils().getSdkData(context);
        // The first flag is true only when the evaluator returns 1 for the stored SDK data.
        new PreferenceFlags(context).update(new SdkDataEvaluator(context).evaluate(sdkData) == 1, false);
    }
}
