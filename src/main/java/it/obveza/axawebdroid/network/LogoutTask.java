/*
 * Logs out a stored auth code at the portal and, on success, clears the local registration and
 * returns to LoginActivity. execute takes the encrypted auth code as its only argument.
 * onPreExecute shows a non-cancelable spinner and updates the security provider, doInBackground
 * posts the code to LogoutTanker, and onPostExecute reads the reply on the UI thread. A reply
 * containing code 0 removes three registration keys from the encrypted PreferenceStore and
 * restarts the login flow. Any other reply, an empty one, or a storage error shows a
 * connection-error dialog whose button only closes it.
 */
package it.obveza.axawebdroid.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.NameValuePair;

import it.obveza.axawebdroid.LoginActivity;
import it.obveza.axawebdroid.R;
import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.Logger;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;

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

public class LogoutTask extends AsyncTask<String, Void, String> {

    /**
     * onPreExecute replaces the dialog built in the constructor, and onPostExecute dismisses the
     * current one.
     */
    private ProgressDialog progressDialog;
    private Context context;
    private Activity activity;

    public LogoutTask(Activity ctx) {
        this.activity = ctx;
        this.context = ctx;
        progressDialog = new ProgressDialog(ctx);
    }

    /**
     * This uses the same form encoding as the other network tasks; for example, authCode "a/b" is
     * sent as "authCode=a%2Fb".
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

    /**
     * A missing TLSv1.2 is only logged. A non-null context triggers a blocking security-provider
     * update through Google Play services, and Play services errors are logged without stopping
     * the logout.
     */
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
     * Returns the concatenated body on HTTP 200 and "" for any other status. IOExceptions from
     * connecting, writing, reading or the 30-second timeouts propagate after the finally block
     * disconnects.
     */
    private String requestLogout(String encryptedAuthCode) throws IOException {
        String response = "";
        URL url = new URL(Config.portalUrl + "LogoutTanker");
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
        urlConn.setConnectTimeout(30 * 1000);
        urlConn.setReadTimeout(30 * 1000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("authCode", encryptedAuthCode));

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
    public String doInBackground(String... params) {
        String result = "";
        try {
            // A missing first argument throws ArrayIndexOutOfBoundsException, which is caught
            // together with network errors, so onPostExecute always receives a non-null string.
            result = requestLogout(params[0]);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);

        final AlertDialog.Builder alertDialogBuilderConnectionError = new AlertDialog.Builder(context);
        alertDialogBuilderConnectionError.setMessage(context.getString(R.string.alert_connection_error))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // result cannot be null here, because doInBackground starts from "" and replaces it only
        // with the string returned by requestLogout.
        Log.i("XML_LOGOUT", result);

        boolean status0Ok = result.contains("<code>0</code>");

        if (status0Ok) {


            try {
                // The store is initialised with the application context and its encryption keys
                // before the shared instance is fetched.
                PreferenceStore.init(context.getApplicationContext(), new EncryptionKeys());
                PreferenceStore preferenceStore = PreferenceStore.getInstance();

                PreferenceStore.PreferencesEditor edt = preferenceStore.edit();

                // Each key is removed in its own edit and commit. If a later step throws, the keys
                // already removed stay removed, and control falls through to the connection-error
                // dialog.
                edt.remove("TANKER_AUTHCODE");
                edt.commit();
                edt = preferenceStore.edit();
                edt.remove("INSTALL_DATE");
                edt.commit();
                edt = preferenceStore.edit();
                edt.remove("TANKER_NICKNAME");
                edt.commit();

                // Return back to LoginActivity
                activity.finish();
                activity.startActivity(new Intent(activity.getApplicationContext(), LoginActivity.class));
                // The return skips the error dialog below. That dialog is reached only when the
                // reply lacked code 0 or clearing the store threw.
                return;
            } catch (Exception e) {
                Logger.error(e);
            }
        }

        alertDialogBuilderConnectionError.create().show();

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
        // Shows the spinner again whenever progress is published.
        progressDialog.show();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // A non-cancelable spinner keeps the user on this screen until onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connessione in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        initSecurity(context);
    }
}
