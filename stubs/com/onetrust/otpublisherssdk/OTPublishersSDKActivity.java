/*
 * Stand-in for the consent SDK's consent screen (the SDK is served by no registry): a short
 * consent text and a "Chiudi" button that closes it with RESULT_OK. O and J are also called on
 * unattached instances, so they use only the context passed in.
 */
package com.onetrust.otpublisherssdk;

import app.data.DataHandler;
import app.network.ConsentNetworkClient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.onetrust.otpublisherssdk.Logger.OTLogger;

import java.net.URI;

import org.json.JSONObject;

public class OTPublishersSDKActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView text = new TextView(this);
        text.setText("Questa app usa cookie e tecnologie simili per il suo funzionamento. "
                + "Continuando, acconsenti al loro utilizzo.");
        Button close = new Button(this);
        close.setText("Chiudi");
        close.setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
    }

    /** Hands the text to the handler; an empty text or a missing handler is logged and skipped. */
    public void O(String text, DataHandler handler, Context ctx) {
        if (text == null || text.isEmpty() || handler == null) {
            OTLogger.j("OTPublishersSDK", "no data for " + handler);
            return;
        }
        handler.handle(text);
    }

    /** Logs consent to the server of the payload's consentApi URL (scheme://host[:port]/). */
    public void J(Context ctx, String payloadJson) {
        try {
            URI api = URI.create(new JSONObject(payloadJson).getString("consentApi"));
            String baseUrl = api.getScheme() + "://" + api.getHost() + (api.getPort() < 0 ? "" : ":" + api.getPort()) + "/";
            new ConsentNetworkClient(ctx).logConsent(payloadJson, baseUrl);
        } catch (Exception e) {
            OTLogger.f("OTPublishersSDK", "consent not logged: " + e.getMessage());
        }
    }
}
