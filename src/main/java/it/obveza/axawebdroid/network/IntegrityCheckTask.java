/*
 * Posts a CRC code to the portal's CRCValidation endpoint on a worker thread and acts on the
 * XML-like reply on the UI thread. onPreExecute shows a modal spinner and updates the security
 * provider. doInBackground runs the request with the array passed to execute. onPostExecute
 * dismisses the spinner and chooses an outcome by searching the reply text for a code tag. Code 0
 * opens WebActivity or the consent screen, depending on the directStart flag; code 1 shows the
 * integrity error; anything else, including an empty reply, shows a server-unreachable dialog, and
 * both dialogs finish the activity when confirmed.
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

import com.onetrust.otpublisherssdk.OTPublishersSDK;

import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.NameValuePair;

import it.obveza.axawebdroid.R;
import it.obveza.axawebdroid.WebActivity;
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

public class IntegrityCheckTask extends AsyncTask {

    /**
     * onPreExecute replaces this with a new dialog, and onPostExecute dismisses whichever instance
     * is current.
     */
    private ProgressDialog progressDialog;
    private Context context;
    /**
     * requestIntegrityCheck writes this on the worker thread and onPostExecute reads it
     * afterwards. It keeps its default false if the request fails before the assignment, but then
     * the reply is empty and the flag is never consulted.
     */
    private boolean directStart;
    /**
     * This holds the same object as context and is used to finish the screen and start the next
     * one.
     */
    private Activity activity;

    public IntegrityCheckTask(Activity ctx) {
        activity = ctx;
        this.context = ctx;
        progressDialog = new ProgressDialog(ctx);
    }

    /**
     * Builds a form-urlencoded body by encoding each name and value as UTF-8 and joining the pairs
     * with '&'. For example, the single pair CRCCode="a b" becomes "CRCCode=a+b", and an empty
     * list gives "".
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
     * The TLSv1.2 lookup only logs when that protocol is missing, and its result is not kept. With
     * a non-null context, Google Play services installs or updates the security provider in a
     * blocking call, made here from onPreExecute on the UI thread. Play services errors are logged
     * and the request goes ahead with the current provider.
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
     * Sends the code as a form POST with 30-second connect and read timeouts. The body is returned
     * only for HTTP 200; any other status yields "", which onPostExecute treats as server down.
     * Lines are joined without separators, so "<r>" followed by "<code>0</code>" reads as
     * "<r><code>0</code>".
     */
    private String requestIntegrityCheck(String codeCRC, boolean directStart) throws IOException {
        this.directStart = directStart;
        String response = "";
        URL url = new URL(Config.portalUrl + "CRCValidation");
        HttpsURLConnection urlConn = (HttpsURLConnection) url.openConnection();
        urlConn.setConnectTimeout(30 * 1000);
        urlConn.setReadTimeout(30 * 1000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);

        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("CRCCode", codeCRC));

        try {

            OutputStream os = urlConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(encodeParams(params));
            writer.flush();
            writer.close();
            os.close();

            // getResponseCode sends the request and waits for the status, so the body has to be
            // fully written and its stream closed before this call.
            int status = urlConn.getResponseCode();
            if (status == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                String output;
                while ((output = br.readLine()) != null) {
                    response += output;
                }
            }

        } finally {
            // The finally block runs on success and on IOException alike, so the connection is
            // released before any exception reaches doInBackground.
            urlConn.disconnect();
            urlConn.disconnect();

        }

        return response;
    }

    @Override
    public String doInBackground(Object[] params) {
        String result = "";
        try {
            // params[0] is converted with String.valueOf and params[1] must be a Boolean. A wrong
            // type, too few elements or a network error is logged, and "" is returned instead.
            result = requestIntegrityCheck(String.valueOf(params[0]), (Boolean) params[1]);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);

        final AlertDialog.Builder alertDialogBuilderWrongIntegrity = new AlertDialog.Builder(context);
        alertDialogBuilderWrongIntegrity.setMessage(context.getString(R.string.error_integrity_check))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                activity.finish();
                            }
                        });

        final AlertDialog.Builder alertDialogBuilderWhenServerDown = new AlertDialog.Builder(context);
        alertDialogBuilderWhenServerDown.setMessage("Impossibile raggiungere il server. Errore nel controllo dell'applicazione.")
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                activity.finish();
                            }
                        });

        // The task is raw-typed, so the reply arrives as Object and is converted to text before
        // searching.
        String res = String.valueOf(result);
        boolean status0Ok = res.contains("<code>0</code>");
        boolean status1KO = res.contains("<code>1</code>");

        // Code 0 is tested first, so a reply that contains both code tags counts as success.
        if (status0Ok) {
            Log.i("INTEGRITY_CHECK", "CONTROLLO OK");
            // With directStart, the current activity is finished before WebActivity starts.
            // Otherwise the consent SDK supplies an intent that is started with request code 1,
            // and its result comes back to this activity's onActivityResult.
            if (directStart) {
                activity.finish();
                activity.startActivity(new Intent(activity.getApplicationContext(), WebActivity.class));
            } else {
                // start the OneTrust consent flow
                OTPublishersSDK otPublishers = new OTPublishersSDK(activity.getApplicationContext());

                Intent consentIntent = otPublishers.getInstance("https://cdn.cookielaw.org/scripttemplates/otSDKStub.js", "YOUR_ONETRUST_DOMAIN_ID", false);
                activity.startActivityForResult(consentIntent, 1);
            }

        } else {
            Log.i("INTEGRITY_CHECK", "CONTROLLO K.O.");
            // Only an explicit code 1 counts as an integrity failure. An empty or unrecognised
            // reply is reported as the server being unreachable.
            if (status1KO) {
                AlertDialog alert = alertDialogBuilderWrongIntegrity.create();
                alert.show();
            } else {
                AlertDialog alert = alertDialogBuilderWhenServerDown.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // The dialog is not cancelable, so the user cannot dismiss the spinner while the request
        // is still running.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connessione in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        initSecurity(context);
    }

    /**
     * Shows the spinner again whenever progress is published.
     */
    @Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
        progressDialog.show();

    }
}
