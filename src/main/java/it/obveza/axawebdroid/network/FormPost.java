/*
 * Sends a form-encoded POST to an endpoint under Config.portalUrl and returns the reply body as
 * one string. It is used by the network tasks of this package, and its I/O errors propagate to
 * those callers.
 */
package it.obveza.axawebdroid.network;

import cz.msebera.android.httpclient.NameValuePair;

import it.obveza.axawebdroid.common.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Form-encoded POST to a portal endpoint, as the tasks of this package send it.
 */
final class FormPost {

    private FormPost() {
    }

    /**
     * Returns the body of a 200 reply with its line breaks dropped, or "" for any other status.
     */
    static String send(String endpoint, List<NameValuePair> params) throws IOException {
        StringBuilder body = new StringBuilder();
        for (NameValuePair pair : params) {
            if (body.length() > 0) {
                body.append("&");
            }
            // Names and values are encoded with URLEncoder, so the pairs ("authCode", "a b") and
            // ("regId", "x&y") give "authCode=a+b&regId=x%26y".
            body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append("=")
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }

        // The cast requires the portal URL to open an HTTPS connection.
        HttpsURLConnection urlConn = (HttpsURLConnection) new URL(Config.portalUrl + endpoint).openConnection();
        urlConn.setConnectTimeout(30 * 1000);
        urlConn.setReadTimeout(30 * 1000);
        urlConn.setRequestMethod("POST");
        urlConn.setDoInput(true);
        urlConn.setDoOutput(true);

        StringBuilder response = new StringBuilder();
        try {
            OutputStream os = urlConn.getOutputStream();
            os.write(body.toString().getBytes("UTF-8"));
            os.close();

            // Only exactly 200 reads the body, so other 2xx codes also give "". readLine drops
            // line breaks, so a two-line reply "a" and "b" becomes "ab".
            if (urlConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(urlConn.getInputStream(), "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) {
                    response.append(line);
                }
            }
        } finally {
            // Runs even when writing or reading throws.
            urlConn.disconnect();
        }
        return response.toString();
    }
}
