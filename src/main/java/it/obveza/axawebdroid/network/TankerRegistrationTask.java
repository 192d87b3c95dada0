/*
 * Registers the device with the portal and stores the auth code that comes back. execute takes
 * five strings in this order: phone number, supplier code, IMEI, mission types and nickname.
 * requestAuthCode posts them to GetTankerAuthCode and keeps the nickname in a field for
 * onPostExecute. On code 0, the auth code is parsed from the reply, stored with the install date
 * and nickname in the encrypted PreferenceStore, read back to confirm, and passed to
 * LoginActivity.registerToken before WebActivity opens. The static LoginActivity.authCode is
 * shared state, and when it already holds a value, parsing and saving are skipped.
 */
package it.obveza.axawebdroid.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.NameValuePair;

import it.obveza.axawebdroid.LoginActivity;
import it.obveza.axawebdroid.R;
import it.obveza.axawebdroid.WebActivity;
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

public class TankerRegistrationTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private Context context;
    /**
     * requestAuthCode sets this on the worker thread, and onPostExecute stores it. It stays null
     * if doInBackground fails before requestAuthCode runs.
     */
    private String nickname;
    private Activity activity;

    public TankerRegistrationTask(Activity ctx) {
        activity = ctx;
        this.context = ctx;
        progressDialog = new ProgressDialog(ctx);
    }

    /**
     * Pairs are encoded in insertion order, giving
     * msisdn=…&supplierCode=…&imei=…&tipoMissioni=…&alias=…. A null value makes URLEncoder throw,
     * and doInBackground logs the error.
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
     * A missing TLSv1.2 is only logged. A non-null context triggers a blocking Play services
     * provider update, and failures are logged without stopping registration.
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
     * The supplier code is trimmed before sending, so " AB12 " goes out as "AB12". A null supplier
     * code throws at the trim, and the task then ends with an empty reply. The other fields are
     * sent unchanged.
     */
    private String requestAuthCode(String phoneNumber, String supplierCode, String IMEI, String missionTypes, String nickname) throws IOException {
        this.nickname = nickname;
        String response = "";
        URL url = new URL(Config.portalUrl + "GetTankerAuthCode");
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
        urlConn.setConnectTimeout(30 * 1000);
        urlConn.setReadTimeout(30 * 1000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("msisdn", phoneNumber));
        params.add(new BasicNameValuePair("supplierCode", supplierCode.trim()));
        params.add(new BasicNameValuePair("imei", IMEI));
        params.add(new BasicNameValuePair("tipoMissioni", missionTypes));
        params.add(new BasicNameValuePair("alias", nickname));

        try {

            OutputStream os = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            // Only HTTP 200 yields a body; any other status returns "", which onPostExecute shows
            // as the registration-unavailable dialog.
            int status = urlConn.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    response += output;
                }
            }

        } finally {
            // The finally block releases the connection whether the exchange completed or threw.
            urlConn.disconnect();
            urlConn.disconnect();

        }

        return response;
    }

    @Override
    public String doInBackground(String... params) {
        String result = "";
        try {
            // With fewer than five params, or on a network error, this throws. The error is
            // logged and "" is returned, which shows the registration-unavailable dialog.
            result = requestAuthCode(params[0], params[1], params[2], params[3], params[4]);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The spinner is closed before any dialog is built, so the two are never on screen
        // together.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);
        final AlertDialog.Builder alertDialogBuilderWrongSuppliercode = new AlertDialog.Builder(context);
        alertDialogBuilderWrongSuppliercode.setMessage(context.getString(R.string.error_supplierCode))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();

                            }
                        });

        // Unlike the supplier-code dialog, this one is cancelable, and its revert button only
        // closes it.
        final AlertDialog.Builder alertDialogBuilderWhenServerDown = new AlertDialog.Builder(context);
        alertDialogBuilderWhenServerDown.setMessage(context.getString(R.string.login_unavailable))
                .setPositiveButton(context.getString(R.string.revert),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // result is never null, because doInBackground returns "" on failure; that counts as 1.
        boolean status0Ok = result.contains("<code>0</code>");
        boolean status1KO = result.contains("<code>1</code>") || result.isEmpty();
        // Code 0 is tested before code 1, so a reply that contains both tags is treated as
        // success.
        if (status0Ok) {
            // an auth code already held counts as registered
            boolean isValueSaved = true;
            if (LoginActivity.authCode == null || LoginActivity.authCode.equals("null")) {
                // Takes the text between <authCode> and </authCode>; for example,
                // "<code>0</code><authCode>X1</authCode>" gives "X1". If either tag is missing,
                // indexOf gives -1 and substring throws. The static field is set before the store
                // write and cleared again if this write fails, so a retry saves anew.
                LoginActivity.authCode = result.substring(result.indexOf("<authCode>") + "<authCode>".length(), result.indexOf("</authCode>"));

                String authCodeLocal = result.substring(result.indexOf("<authCode>") + "<authCode>".length(), result.indexOf("</authCode>"));

                // From here the result counts as unsaved until the read-back below confirms it. An
                // exception anywhere in the store block leaves the flag false.
                isValueSaved = false;
                try {
                    PreferenceStore.init(context.getApplicationContext(), new EncryptionKeys());
                    PreferenceStore preferenceStore = PreferenceStore.getInstance();

                    PreferenceStore.PreferencesEditor edt = preferenceStore.edit();
                    edt.putString("TANKER_AUTHCODE", authCodeLocal);
                    edt.putLong("INSTALL_DATE", LoginActivity.installDate);
                    // These are the three keys that LogoutTask removes on a successful logout.
                    edt.putString("TANKER_NICKNAME", nickname);

                    edt.commit();

                    // The read-back uses "null" as its default, so a missing key and a stored
                    // literal "null" both count as unsaved.
                    String authCodeTest = preferenceStore.getString("TANKER_AUTHCODE", "null");
                    if (authCodeTest != null) {
                        if (!authCodeTest.equalsIgnoreCase("null"))
                            isValueSaved = true;
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }

                // This runs even when the store write failed, and it receives the code just parsed
                // from the reply.
                LoginActivity login = new LoginActivity();
                login.registerToken(authCodeLocal);
            }

            // The flow moves on only after a confirmed save, or when an auth code was already
            // present. In both cases this activity is finished before WebActivity starts.
            if (isValueSaved) {
                activity.finish();
                activity.startActivity(new Intent(activity.getApplicationContext(), WebActivity.class));
            } else {
                LoginActivity.authCode = null;
                // The supplier-code builder is reused with a new message, so this storage error is
                // also non-cancelable.
                alertDialogBuilderWrongSuppliercode.setMessage("Errore in fase di memorizzazione della registrazione. Riprovare.");
                alertDialogBuilderWrongSuppliercode.create().show();
            }
        } else if (status1KO) {
            alertDialogBuilderWhenServerDown.create().show();
        } else {
            // Any non-empty reply without code 0 or code 1 is reported as a rejected supplier
            // code.
            alertDialogBuilderWrongSuppliercode.create().show();
        }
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

        // A new non-cancelable spinner replaces the constructor's dialog and stays until
        // onPostExecute dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connessione in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        initSecurity(context);
    }
}
