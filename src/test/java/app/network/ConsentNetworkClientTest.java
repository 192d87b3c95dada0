/*
 * Tests ConsentNetworkClient and NetworkUtils against a real local HTTP server started for each
 * test. Consent logging is checked end to end. logConsent stores the payload under a UUID-shaped
 * preference key and queues a network-constrained work item. The test driver then runs that item,
 * and the server records the POST body for the asserts. Download helpers are checked through the
 * files they write under the app files directory; these may appear after a delay, so reads go
 * through await. The Scalars interface exercises the scalars converters through createRetrofit.
 */
package app.network;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.consent.storage.SdkPreferences;
import app.data.ConsentPreferences;

import com.onetrust.otpublisherssdk.Connection.ConsentUploadWorker;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Native graphics mode makes the PNG written in setUp and decoded in the image test real image
 * data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsentNetworkClientTest {

    /**
     * Calls paths that the server answers with plain text, read back through the scalar converters
     * as String, Integer and Boolean.
     */
    interface Scalars {
        @GET("s") Call<String> text();
        @GET("int") Call<Integer> number();
        @GET("bool") Call<Boolean> flag();
    }

    private Context ctx;
    private SharedPreferences prefs;
    private HttpServer server;
    private String base;
    /**
     * Server handler threads add to this list while the test thread reads it, hence a thread-safe
     * list.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        prefs = new SdkPreferences(ctx).preferences;
        // The test WorkManager with a synchronous executor runs enqueued work on the calling
        // thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 2x2 PNG is made once per test and served for paths ending in img, so image downloads
        // get decodable data.
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port; base is built from the actual port after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The request body is read in full before replying, and POST bodies are kept as UTF-8
            // text.
            byte[] in = ex.getRequestBody().readAllBytes();
            if ("POST".equals(ex.getRequestMethod())) {
                posted.add(new String(in, UTF_8));
            }
            // The response is chosen by path suffix: img gives the PNG, int gives 42, bool gives
            // true, and anything else gives the JSON object with a set to 1. Only paths ending in
            // missing get a 404.
            byte[] body = path.endsWith("img") ? png.toByteArray()
                    : (path.endsWith("int") ? "42" : path.endsWith("bool") ? "true" : "{\"a\":1}").getBytes(UTF_8);
            ex.sendResponseHeaders(path.endsWith("missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 closes the server at once, before the next test starts its
        // own.
        server.stop(0);
    }

    private String params(String payload) {
        // Builds consent parameters in the shape logConsent reads: the consent endpoint on the
        // local server, with the payload object spliced in as raw JSON.
        return "{\"consentApi\":\"" + base + "consent\",\"consentPayload\":" + payload + "}";
    }

    /** Logs consent, checks the stored payload and the request, runs it and returns what the server got. */
    private JSONObject upload(String params) throws Exception {
        // logConsent only enqueues the work; nothing is sent until the constraint below is marked
        // met.
        new ConsentNetworkClient(ctx).logConsent(params, base);
        WorkManager wm = WorkManager.getInstance(ctx);
        WorkInfo info = wm.getWorkInfosByTag(ConsentUploadWorker.class.getName()).get().get(0);
        // The upload must wait for a connected network.
        assertEquals(NetworkType.CONNECTED, info.getConstraints().getRequiredNetworkType());
        // The payload is stored under a key shaped like a UUID, 36 hex digits and dashes. It is
        // found before the work runs and must be gone afterwards.
        String id = prefs.getAll().keySet().stream().filter(k -> k.matches("[0-9a-f-]{36}")).findFirst().get();
        // Marking the constraints met runs the worker synchronously on this thread.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(info.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, wm.getWorkInfoById(info.getId()).get().getState());
        assertFalse(prefs.contains(id));
        assertEquals(1, posted.size());
        return new JSONObject(posted.get(0));
    }

    @Test
    public void consentIsPostedAnonymousByDefault() throws Exception {
        // With no stored identifier, the payload is posted with its own fields plus isAnonymous
        // set to true.
        JSONObject sent = upload(params("{\"a\":1}"));
        assertEquals(1, sent.getInt("a"));
        assertTrue(sent.getBoolean("isAnonymous"));
    }

    @Test
    public void storedIdentifierAndProfileFlagNameTheConsent() throws Exception {
        // Together, the identifier, the profile flag and identifier type 2 make the upload carry
        // the identifier with isAnonymous false.
        prefs.edit().putString(ConsentPreferences.IDENTIFIER, "user-7").putBoolean("OTT_CREATE_CONSENT_PROFILE", true)
                .putInt("OT_DATA_SUBJECT_IDENTIFIER_TYPE", 2).apply();
        JSONObject sent = upload(params("{}"));
        assertEquals("user-7", sent.getString("identifier"));
        assertFalse(sent.getBoolean("isAnonymous"));
    }

    @Test
    public void storedPayloadReplacesParams() throws Exception {
        // A stored PAYLOAD wins over the params passed in, and the stored identifier is not added
        // to it.
        prefs.edit().putString(ConsentPreferences.IDENTIFIER, "user-7")
                .putString(ConsentPreferences.PAYLOAD, params("{\"stored\":1}")).apply();
        JSONObject sent = upload(params("{\"a\":1}"));
        assertEquals(1, sent.getInt("stored"));
        assertFalse(sent.has("a") || sent.has("identifier"));
    }

    /**
     * Polls up to 250 times at 20 ms each, about five seconds, idling the main looper so posted
     * callbacks can write the file. It then returns whatever the file holds, which may be empty on
     * timeout.
     */
    private static String await(File file) throws Exception {
        for (int i = 0; i < 250 && file.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    @Test
    public void downloadJsSavesBySaveType() throws Exception {
        ConsentNetworkClient client = new ConsentNetworkClient(ctx);
        // saveType 1 saves the body under the given name. saveType 2 prefixes the body with a
        // JavaScript variable assignment and saves it as en.js in a folder named after the URL's
        // last path segment.
        client.downloadJs(base, "data.json", "https://cdn.example/consent/dom-1/", 1, 1);
        client.downloadJs(base, "data.json", "https://cdn.example/consent/dom-1/", 2, 1);
        assertEquals("{\"a\":1}", await(new File(ctx.getFilesDir(), "data.json")));
        assertEquals("var mobileJsonData = {\"a\":1}", await(new File(ctx.getFilesDir(), "dom-1/en.js")));
    }

    @Test
    public void downloadsMapUrlToSavedFileOrFail() throws Exception {
        ConsentNetworkClient client = new ConsentNetworkClient(ctx);
        ConsentApi api = client.createRetrofit(base).create(ConsentApi.class);
        Map<String, String> names = new HashMap<>();
        // A false result means the download worked and true means it failed. The 404 path and the
        // non-image body both fail, and only the two successes get entries in names.
        assertFalse(client.downloadFile(names, api, base + "text"));
        assertFalse(client.downloadImage(names, api, base + "img"));
        assertTrue(client.downloadFile(names, api, base + "missing"));
        assertTrue(client.downloadImage(names, api, base + "bad"));
        assertEquals(2, names.size());
        // The client chooses the saved names, so the files are found through the URL-to-name map.
        assertEquals("{\"a\":1}", await(new File(ctx.getFilesDir(), names.get(base + "text"))));
        byte[] img = Files.readAllBytes(new File(ctx.getFilesDir(), names.get(base + "img")).toPath());
        // The stored bytes must decode as a bitmap, which shows the PNG was saved as usable image
        // data.
        assertNotNull(BitmapFactory.decodeByteArray(img, 0, img.length));
    }

    @Test
    public void createRetrofitConvertsScalars() throws Exception {
        // createRetrofit must register the scalars factory: 42 parses through the Integer
        // converter and true through the Boolean one.
        Scalars api = new ConsentNetworkClient(ctx).createRetrofit(base).create(Scalars.class);
        assertEquals("{\"a\":1}", api.text().execute().body());
        assertEquals(Integer.valueOf(42), api.number().execute().body());
        assertEquals(Boolean.TRUE, api.flag().execute().body());
    }

    @Test
    public void isConnectedFollowsActiveNetwork() {
        // Robolectric starts with an active network; removing it makes isConnected return false.
        assertTrue(new NetworkUtils().isConnected(ctx));
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(new NetworkUtils().isConnected(ctx));
    }
}
