/*
 * Parses the text as a JSON array and hands it to a new DomainDataParser, built on each call with
 * the context and the name "DOMAIN_PARENT_ID_MAP". Text that does not parse is logged, and nothing
 * reaches the parser.
 */
package app.data;

import app.consent.DomainDataParser;

import android.content.Context;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Parses the domain data, a JSON array, with {@link DomainDataParser}.
 */
public class DomainDataHandler implements DataHandler {

    public final Context context;

    public DomainDataHandler(Context context) {
        this.context = context;
    }

    /**
     * Text that is not a JSON array is logged and dropped.
     */
    @Override
    public void handle(String text) {
        try {
            new DomainDataParser(context, "DOMAIN_PARENT_ID_MAP").parseDomains(new JSONArray(text));
        } catch (JSONException e) {
            OTLogger.f("DomainDataHandler", "domain data is not a JSON array: " + e.getMessage());
        }
    }
}
