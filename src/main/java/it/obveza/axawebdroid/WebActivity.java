/*
 * Shows the portal in a full-screen WebView with JavaScript enabled, loading the Home page with
 * the auth code read from PreferenceStore and, when present, the "missionid" extra. The page calls
 * back through PortalBridge, registered as "Android". Logout, alias and tracking start network
 * tasks with the auth code, and missionPhotos opens the gallery activity.
 */
package it.obveza.axawebdroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.Logger;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;
import it.obveza.axawebdroid.network.LogoutTask;
import it.obveza.axawebdroid.network.SaveAliasTask;
import it.obveza.axawebdroid.network.TrackingTask;

/**
 * Main screen: the portal page of the stored auth code, or of the mission in the "missionid"
 * extra. The page asks the app for logout, alias, tracking and mission photos through the
 * JavaScript object "Android".
 */
public class WebActivity extends AppCompatActivity {
    WebView webView;
    /**
     * Keeps the text "null" when nothing is stored or reading the store fails, and that text is
     * then sent to the portal as the auth code.
     */
    String authCode = "null";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init has to come before getInstance. An exception from either is logged, and the page
        // still loads.
        try {
            PreferenceStore.init(this, new EncryptionKeys());
            authCode = PreferenceStore.getInstance().getString("TANKER_AUTHCODE", "null");
        } catch (Exception e) {
            Logger.error(e);
        }

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links the page follows loading inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        // Registered before loadUrl, so the page's scripts find the object from the first load.
        webView.addJavascriptInterface(new PortalBridge(), "Android");
        setContentView(webView);

        // Example: the auth code "a b" with the extra "7" gives portalUrl +
        // "Home?authCode=a%20b&missionid=7".
        String url = Config.portalUrl + "Home?authCode=" + Uri.encode(authCode);
        String missionId = getIntent().getStringExtra("missionid");
        if (missionId != null) {
            url += "&missionid=" + Uri.encode(missionId);
        }
        webView.loadUrl(url);
    }

    /**
     * Calls from the page. They arrive on a background thread, so each job starts on the UI thread.
     */
    public class PortalBridge {

        @JavascriptInterface
        public void logout() {
            // The task is started on the UI thread, and authCode is read when the runnable runs.
            runOnUiThread(new Runnable() {
                public void run() {
                    new LogoutTask(WebActivity.this).execute(authCode);
                }
            });
        }

        @JavascriptInterface
        public void saveAlias(final String alias) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new SaveAliasTask(WebActivity.this).execute(authCode, alias);
                }
            });
        }

        @JavascriptInterface
        public void tracking(final String missionId) {
            runOnUiThread(new Runnable() {
                public void run() {
                    new TrackingTask(WebActivity.this).execute(authCode, missionId);
                }
            });
        }

        @JavascriptInterface
        public void missionPhotos(String dossierNumber, String missionId, int maxSelection, boolean fromGallery) {
            // Passes the four values under the keys the gallery receives; unlike the other calls,
            // this one does not move to the UI thread first.
            Intent intent = new Intent(WebActivity.this, AndroidCustomGalleryActivity.class);
            intent.putExtra("dossier_number", dossierNumber);
            intent.putExtra("mission_id", missionId);
            intent.putExtra("max_sel_element", maxSelection);
            intent.putExtra("from_gallery", fromGallery);
            startActivity(intent);
        }
    }
}
