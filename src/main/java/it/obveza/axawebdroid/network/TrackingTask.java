/*
 * Posts a mission state update to the portal's Tracking endpoint on a worker thread. execute takes
 * the encrypted auth code and the mission id, and every request sends the fixed newState value
 * M027. onPreExecute shows the spinner built in the constructor and updates the security provider.
 * onPostExecute only dismisses the spinner; it does not inspect the reply, so failures are not
 * reported to the user.
 */
package it.obveza.axawebdroid.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.NameValuePair;

import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.Logger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class TrackingTask extends AsyncTask<String, Void, String> {

    /**
     * This dialog is created once in the constructor and reused, because onPreExecute here does
     * not build a replacement.
     */
    private ProgressDialog progressDialog;
    private Context context;

    public TrackingTask(Activity ctx) {
        this.context = ctx;
        progressDialog = new ProgressDialog(ctx);
    }

    /**
     * Pairs are joined in insertion order, giving authCode=…&missionId=…&newState=M027.
     */
    private String encodeParams(List<NameValuePair> nameValuePairs) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (NameValuePair pair : nameValuePairs) {
            if (first) {
                first = false;
            } else {
                result.append("&");
            }
            result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        return result.toString();
    }

    public static void initSecurity(Context cntx) {
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e);
        }
        if (cntx != null) {
            try {
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(cntx.getApplicationContext());
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException | com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                Logger.error(e);
            }
        }
    }

    /**
     * Returns the joined body on HTTP 200 and "" otherwise. Timeouts and connection errors
     * propagate after the finally block disconnects.
     */
    private String requestTracking(String encryptedAuthCode, String missionToSend) throws IOException {
        String response = "";
        URL url = new URL(Config.portalUrl + "Tracking");
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
        urlConn.setConnectTimeout(30 * 1000);
        urlConn.setReadTimeout(30 * 1000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);

        List<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("authCode", encryptedAuthCode));
        params.add(new BasicNameValuePair("missionId", missionToSend));
        params.add(new BasicNameValuePair("newState", "M027"));

        try {

            OutputStream os = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            int status = urlConn.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    response += output;
                }
            }

        } finally {
            urlConn.disconnect();
            urlConn.disconnect();

        }

        return response;
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        try {
            // Fewer than two arguments, or any request error, is logged here. The empty result
            // that follows is ignored by onPostExecute.
            result = requestTracking(params[0], params[1]);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // This runs on the UI thread, and success and failure look the same to the user.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onPreExecute() {

        // No cancelable flag is set on this dialog, so the Dialog default applies.
        progressDialog.setMessage("Doing something, please wait.");
        progressDialog.show();

        // The provider update runs after the spinner is shown and blocks the UI thread until Play
        // services returns or fails, and failures are only logged.
        initSecurity(context);
    }
}
