/*
 * Posts the supplier code to the portal's "GetTipoMissioni" endpoint on a background thread,
 * behind a non-cancelable spinner. On the UI thread it then reads the tagged reply. On code 0 it
 * cuts out the mission types and starts TankerRegistrationTask with them; otherwise it shows one
 * of two alert dialogs. Fields set in doInBackground are read in onPostExecute, which AsyncTask
 * runs after it.
 */
package it.obveza.axawebdroid.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import it.obveza.axawebdroid.R;
import it.obveza.axawebdroid.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the portal for the supplier's mission types and, on <code>0</code>, registers the tanker
 * with TankerRegistrationTask. Expects params in order: supplier code, phone number, alias.
 */
public class TipoMissioneTask extends AsyncTask<String, Void, String> {

    private ProgressDialog progressDialog;
    private Activity activity;
    private String supplierCode;
    private String phoneNumber;
    private String alias;

    public TipoMissioneTask(Activity ctx) {
        activity = ctx;
        // This dialog is replaced in onPreExecute before it is ever shown; it only keeps the field
        // non-null.
        progressDialog = new ProgressDialog(ctx);
    }

    @Override
    protected String doInBackground(String... params) {
        String result = "";
        try {
            // The fields keep the values as passed, and only the request trims the supplier code,
            // so TankerRegistrationTask gets the untrimmed value. Fewer than three params throw
            // here, which is logged and leaves result as "".
            supplierCode = params[0];
            phoneNumber = params[1];
            alias = params[2];
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("supplierCode", supplierCode.trim()));
            result = FormPost.send("GetTipoMissioni", pairs);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // The spinner is dismissed before any branch, so neither the dialogs nor the next task
        // appear under it.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPostExecute(result);

        // Same replies as TankerRegistrationTask: 1 or no reply means the service is unavailable,
        // anything else but 0 a wrong supplier code.
        if (result.contains("<code>0</code>")) {
            // Takes the text between the first opening and the first closing tag, so
            // "<code>0</code><tipoMissioni>A;B</tipoMissioni>" gives "A;B".
            String missionTypes = result.substring(result.indexOf("<tipoMissioni>") + "<tipoMissioni>".length(), result.indexOf("</tipoMissioni>"));
            // The order differs from this task's params: phone number, supplier code, IMEI,
            // mission types, alias.
            new TankerRegistrationTask(activity).execute(phoneNumber, supplierCode, readImei(), missionTypes, alias);
        } else if (result.contains("<code>1</code>") || result.isEmpty()) {
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.login_unavailable))
                    .setPositiveButton(activity.getString(R.string.revert), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create().show();
        } else {
            // setCancelable(false) means Back does not close this dialog; only the OK button does.
            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.error_supplierCode))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create().show();
        }
    }

    /**
     * The device IMEI, or "" where the platform does not give it to the app.
     */
    private String readImei() {
        try {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            // Where the platform refuses access, getDeviceId throws a SecurityException, which is
            // logged and turned into "".
            String imei = tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            Logger.error(e);
            return "";
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Connessione in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // Runs on the UI thread before doInBackground starts.
        IntegrityCheckTask.initSecurity(activity);
    }
}
