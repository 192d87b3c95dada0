/*
 * Posts the auth code and the push token to the portal's "RegIdRegistration" endpoint on a
 * background thread and logs the reply on the UI thread.
 */
package it.obveza.axawebdroid.network;

import android.content.Context;
import android.os.AsyncTask;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import it.obveza.axawebdroid.common.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the push token to the portal together with the auth code. params[0] is the auth code and
 * params[1] the token. It shows no dialog and does not use the context, because it runs from a
 * Service and from a LoginActivity that is not attached to a window.
 */
public class RegIdRegistrationTask extends AsyncTask<String, Void, String> {

    /**
     * The context argument is accepted and dropped, so the task keeps no reference to it.
     */
    public RegIdRegistrationTask(Context ctx) {
    }

    @Override
    protected String doInBackground(String... params) {
        // Starts as "", so a missing param or a failed request returns "" after the error is
        // logged, and onPostExecute still logs that empty reply.
        String result = "";
        try {
            List<NameValuePair> pairs = new ArrayList<>();
            pairs.add(new BasicNameValuePair("authCode", params[0]));
            pairs.add(new BasicNameValuePair("regId", params[1]));
            result = FormPost.send("RegIdRegistration", pairs);
        } catch (Exception e) {
            Logger.error(e);
        }
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        // Only logged: a failed registration is retried with the next token.
        Logger.info("RegIdRegistration: " + result);
    }
}
