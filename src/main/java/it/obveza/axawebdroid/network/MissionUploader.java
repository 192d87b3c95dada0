/*
 * Builds an Apache HttpClient for each call and sends authCode, missionId and the files as one
 * multipart POST to the given URL. The client's http scheme uses plain sockets on port 80, and its
 * https scheme uses TlsSocketFactory on port 443. The client is shut down once the reply is
 * handled.
 */
package it.obveza.axawebdroid.network;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.scheme.PlainSocketFactory;
import cz.msebera.android.httpclient.conn.scheme.Scheme;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.conn.BasicClientConnectionManager;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.security.KeyStore;

/**
 * Sends a mission's images to the portal as one multipart POST. The https scheme goes through
 * TlsSocketFactory.
 */
public class MissionUploader {

    /**
     * Posts authCode, missionId and each file as a "files" part. Returns the body of a 200 reply,
     * or "" for any other status.
     */
    public String uploadMission(String url, String authCode, String missionId, File[] files) throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with a null stream creates an empty key store, which is what TlsSocketFactory
        // receives.
        trustStore.load(null, null);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TlsSocketFactory(trustStore), 443));
        DefaultHttpClient client = new DefaultHttpClient(new BasicClientConnectionManager(registry));

        MultipartEntityBuilder entity = MultipartEntityBuilder.create();
        entity.addTextBody("authCode", authCode);
        entity.addTextBody("missionId", missionId);
        // Each file adds one more part named "files", typed image/jpeg and carrying its own file
        // name; an empty array sends only the two text parts.
        for (File file : files) {
            entity.addBinaryBody("files", file, ContentType.create("image/jpeg"), file.getName());
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(entity.build());

        try {
            HttpResponse response = client.execute(post);
            // The body is read before the status check, so it is consumed for every reply, yet
            // only a 200 returns it.
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");
            return response.getStatusLine().getStatusCode() == 200 ? body : "";
        } finally {
            // Shutting down in finally releases the connection even when execute or reading
            // throws, and leaves this client unusable afterwards.
            client.getConnectionManager().shutdown();
        }
    }
}
