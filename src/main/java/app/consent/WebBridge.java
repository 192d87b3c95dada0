/*
 * Receives string results from JavaScript running in a WebView through methods marked
 * @JavascriptInterface, and turns them into Android-side actions. evaluateIsConsentGiven stores a
 * flag that evaluateShowAlertNotice later reads, so the notice decision depends on which of the
 * two calls arrived first. The remaining evaluate methods replace the shared handler field with a
 * new handler type and pass the raw string on to the activity.
 */
package app.consent;

import app.data.ConsentPreferences;
import app.data.CookieDataHandler;
import app.data.DataHandler;
import app.data.DomainDataHandler;
import app.data.VendorConsentHandler;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.onetrust.otpublisherssdk.Logger.OTLogger;
import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;

/**
 * Interface between java and js content.
 */
public class WebBridge {

    public Context context;
    public DataHandler handler;
    public final OTPublishersSDKActivity activity;
    public NoticeListener noticeListener;
    public boolean forceLoad;
    /**
     * Stays false until evaluateIsConsentGiven runs; evaluateShowAlertNotice reads it but never
     * writes it.
     */
    public boolean consentGiven;

    public WebBridge(Context context,
                     DataHandler handler,
                     NoticeListener noticeListener,
                     boolean forceLoad) {
        this.context = context;
        this.handler = handler;
        this.activity = new OTPublishersSDKActivity();
        this.noticeListener = noticeListener;
        this.forceLoad = forceLoad;
    }

    @JavascriptInterface
    public void evaluateShowAlertNotice(String showData) {
        OTLogger.h("EvaluateBelow19", "Banner allowed on geo-location? = " + showData
                + "forceLoad =" + forceLoad + "consentGiven = " + consentGiven);
        boolean showAlert = false;
        if (showData != null) {
            // Only the exact string "true" enables the alert, so "TRUE" or "1" count as false.
            showAlert = showData.equals("true");
        }

        // Null or empty input makes no listener call at all, rather than reporting false.
        if (noticeListener != null && !StringUtils.isNullOrEmpty(showData)) {
            // With forceLoad the geo-location answer is passed through regardless of stored
            // consent; otherwise prior consent suppresses the notice. Example: showData "true"
            // with consentGiven true gives true when forceLoad is set and false when it is not.
            if (forceLoad) {
                noticeListener.onNoticeResult(showAlert, false);
            } else {
                if (showAlert && !consentGiven) {
                    noticeListener.onNoticeResult(true, false);
                } else {
                    noticeListener.onNoticeResult(false, false);
                }
            }
        }
    }

    @JavascriptInterface
    public void evaluateIsConsentGiven(String isConsentGiven) {
        // A null argument or any text other than "true" clears the flag.
        consentGiven = isConsentGiven != null && isConsentGiven.equals("true");
        OTLogger.h("EvaluateBelow19", "Consent given flag? = " + isConsentGiven);
    }

    @JavascriptInterface
    public void evaluateVendorConsentRequest(String out) {
        handler = new VendorConsentHandler(context);
        activity.O(out, handler, context);
    }

    @JavascriptInterface
    public void evaluateOptanonCookieData(String out) {
        handler = new CookieDataHandler(context);
        activity.O(out, handler, context);
    }

    @JavascriptInterface
    public void evaluateConsentLoggingPayload(String out) {
        OTLogger.h("EvaluateBelow19", "Consent payload below 19? = " + out);
        handler = new ConsentPreferences(context);
        if (out != null) {
            activity.J(context, out);
        }
    }

    @JavascriptInterface
    public void evaluateDomainData(String out) {
        handler = new DomainDataHandler(context);
        activity.O(out, handler, context);
    }
}
