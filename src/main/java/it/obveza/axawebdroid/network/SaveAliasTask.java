/*
 * Posts an auth code and an alias to the portal's SaveAlias endpoint in the background and acts on
 * the reply on the UI thread. execute(authCode, alias) first runs onPreExecute, which shows a
 * non-cancelable spinner and prepares TLS support; doInBackground then sends the form through
 * postAlias, and onPostExecute closes the spinner. A reply containing <code>0</code> stores the
 * alias as TANKER_NICKNAME and replaces the calling activity with WebActivity; anything else,
 * including a failed request, shows an error dialog. The nickname field carries the alias from the
 * background step to the UI step.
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

/**
 * Create a async task for update Alias on server.
 */
public class SaveAliasTask extends AsyncTask {

	private Activity activity;
		
	/**
	 * Set in doInBackground and read in onPostExecute, so it holds the alias only once a run has
	 * started.
	 */
	private String nickname;
	
	private Context context;
	/**
	 * The instance made in the constructor is replaced in onPreExecute before it is shown.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Constructor that gets the necessary parameters.
	 *
	 * @param activity
	 */
	public SaveAliasTask(Activity activity) {
		this.context = activity;
        this.activity = activity;

		this.progressDialog = new ProgressDialog(activity);
	}

	/**
	 * Builds a form-urlencoded body: pairs joined by &, names and values UTF-8 encoded. For
	 * example, authCode "a b" and alias "x&y" give "authCode=a+b&alias=x%26y"; an empty list gives
	 * an empty string.
	 */
	private String encodeParams(List<NameValuePair> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
		}

		return result.toString();
	}

    /**
     * Prepara il supporto SSL prima della connessione.
     * Per eseguirlo passare il context dell'app come parametro.
     *
     * @param context
     */
    public static void initSecurityProvider(Context context) {
        try {
            // The returned context is not used; the call only checks that TLSv1.2 is available and
            // logs if it is not.
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e);
        }

        if (context != null) {
            try {
                // Updates the device security provider through Google Play services. Failures are
                // logged and the request still goes ahead. A null context skips this step.
                com.google.android.gms.security.ProviderInstaller.installIfNeeded(context.getApplicationContext());
            } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                Logger.error(e);
            } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                Logger.error(e);
            }
        }
    }

	/**
	 * Invia authCode e alias al server e restituisce la risposta.
	 */
	public String postAlias(String authCode, String alias) throws IOException {
		// The endpoint name is appended directly, so portalUrl must end with a slash. It must also
		// be https, or the cast below throws ClassCastException.
		URL url = new URL(Config.portalUrl + "SaveAlias");
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		// Connecting and reading each time out after 30 seconds.
		httpConn.setConnectTimeout(30000);
		httpConn.setReadTimeout(30000);
		httpConn.setRequestMethod("POST");
		httpConn.setDoInput(true);
		httpConn.setDoOutput(true);
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("authCode", authCode));
		params.add(new BasicNameValuePair("alias", alias));

		String response = "";
		
		try {
			OutputStream os = httpConn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(encodeParams(params));
			writer.flush();
			writer.close();
			os.close();

			int responseCode =  httpConn.getResponseCode();

			// Only a 200 reply body is read, with line breaks dropped; any other status returns an
			// empty string.
			if (responseCode == HttpsURLConnection.HTTP_OK) {
				BufferedReader br = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));
				String line = null;
				while ( (line = br.readLine()) != null ) {
					response += line;
				}
			}
		} finally {
			httpConn.disconnect();
		}

		httpConn.disconnect();
		
		return response;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		String res = null;
		
		try {
			// objects[0] is the auth code and objects[1] the alias, and String.valueOf turns null
			// into "null". Any exception, including one from too few arguments, is logged and
			// leaves res null.
			nickname = String.valueOf(objects[1]);
			res = postAlias(String.valueOf(objects[0]), String.valueOf(objects[1]));			
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return res;
	}

	@Override
    protected void onPostExecute(final Object res) {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onPostExecute(res);

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.comunication_error));
		builder.setPositiveButton(context.getString(R.string.revert), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		
		String response = "";
		
		if (res != null) {
			response = (String) res;
		} else {
			// A null result, from a failed request, is treated like the failure code, so the error
			// dialog appears.
			response = "<code>1</code>";
		}
		
		// Success is a substring match, so the tag may appear anywhere in the reply.
		if (response.contains("<code>0</code>")) {
			// salvo il nickname
			try {
				// The store must be initialised before getInstance(). A failed save is only
				// logged, and navigation still happens.
				PreferenceStore.init(context.getApplicationContext(), new EncryptionKeys());
				PreferenceStore.PreferencesEditor editor = PreferenceStore.getInstance().edit();
				editor.putString("TANKER_NICKNAME", nickname);
				editor.commit();
			} catch(Exception e) {
				Logger.error(e);
			}
			
			this.activity.finish();
			this.activity.startActivity(new Intent(activity.getApplicationContext(), WebActivity.class));
		} else {
			final AlertDialog alert = builder.create();
			alert.show();			
		}
	}

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Connessione in corso...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        initSecurityProvider(context);
    }

	@Override
    protected void onProgressUpdate(Object[] values) {
        super.onProgressUpdate(values);
		progressDialog.show();
    }
}
