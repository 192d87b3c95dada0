/*
 * Robolectric tests for the consent data flow. They check how DataDownloader reports offline and
 * online starts, and how DomainDataParser and WebBridge write results into the SDK preferences.
 * They also check that a logging payload queues an upload work item. Each test builds fresh
 * objects against the application context. prefs is the SharedPreferences held by SdkPreferences,
 * which the code under test writes, so the asserts read it directly.
 */
package app.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.DownloadStatusHolder;
import app.consent.storage.SdkPreferences;
import app.data.CookieDataHandler;
import app.data.PreferenceFlags;
import app.data.VendorConsentHandler;

import com.onetrust.otpublisherssdk.Connection.ConsentUploadWorker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {

    private Context ctx;
    private SharedPreferences prefs;
    /**
     * Collects the codes DataDownloader passes to its callback. JUnit makes a new test instance
     * per test, so the list starts empty each time.
     */
    private final List<Integer> codes = new ArrayList<>();

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = new SdkPreferences(ctx).preferences;
    }

    /**
     * Drives one download and checks the side effects every case shares: the method-called counter
     * becomes 1, and the holder status is 1 when online and 0 when offline. Offline is simulated
     * by clearing the active network. cacheStatus is written before the call so that the
     * downloader can read it.
     */
    private boolean download(boolean online, long cacheStatus) {
        if (!online) {
            shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        SharedPreferences common = ctx.getSharedPreferences("common", Context.MODE_PRIVATE);
        common.edit().putLong("OT_FILE_DOWNLOADED_STATUS", cacheStatus).apply();
        boolean started = new DataDownloader().downloadData(ctx, s -> codes.add(s.getCode()), common);
        assertEquals(1, common.getInt("OT_DOWNLOAD_ONE_TRUST_DATA_METHOD_CALLED", 0));
        assertEquals(online ? 1 : 0, DownloadStatusHolder.getInstance().downloadStatus.getStatus());
        return started;
    }

    @Test
    public void offlineWithCacheCallsBackCode1() {
        // With a stored status of 5, the offline call returns false and reports code 1.
        assertFalse(download(false, 5));
        assertEquals(List.of(1), codes);
    }

    @Test
    public void offlineWithoutCacheCallsBackCodeMinus1() {
        assertFalse(download(false, -1));
        assertEquals(List.of(-1), codes);
    }

    @Test
    public void onlineStartsWithoutCallback() {
        // When online, the call returns true and the callback is not invoked during the call.
        assertTrue(download(true, -1));
        assertEquals(List.of(), codes);
    }

    @Test
    public void parseDomainsStoresParentMapAndFlags() throws Exception {
        prefs.edit().putString(StringUtils.SDK_DATA, "{\"a\":1}").apply();
        // Of the three entries, the one without CustomGroupId is skipped and the one without
        // Parent maps to an empty string, giving g1 to p1 and g2 to an empty value.
        new DomainDataParser(ctx, "k").parseDomains(new JSONArray(
                "[{\"CustomGroupId\":\"g1\",\"Parent\":\"p1\"},{\"Parent\":\"x\"},{\"CustomGroupId\":\"g2\"}]"));
        String map = prefs.getString("DOMAIN_PARENT_ID_MAP", null);
        // Either order is accepted because the map's iteration order is not fixed; the message
        // argument prints the actual value when the assert fails.
        assertTrue(map, map.equals("{\"g1\"=\"p1\", \"g2\"=\"\"}") || map.equals("{\"g2\"=\"\", \"g1\"=\"p1\"}"));
        // With SDK_DATA present, parsing marks the data valid and not outdated. The defaults are
        // the opposite values, so a missing key fails the assert.
        assertTrue(prefs.getBoolean(PreferenceFlags.DATA_VALID, false));
        assertFalse(prefs.getBoolean(PreferenceFlags.DATA_OUTDATED, true));
    }

    @Test
    public void showAlertNoticeFollowsForceLoadAndConsent() {
        List<Boolean> shown = new ArrayList<>();
        // show || other folds the listener's two flags into one entry per call.
        NoticeListener listener = (show, other) -> shown.add(show || other);
        WebBridge forced = new WebBridge(ctx, null, listener, true);
        forced.evaluateIsConsentGiven("true");
        forced.evaluateShowAlertNotice("true");
        WebBridge bridge = new WebBridge(ctx, null, listener, false);
        bridge.evaluateShowAlertNotice("true");
        bridge.evaluateShowAlertNotice("yes");
        bridge.evaluateShowAlertNotice("");
        bridge.evaluateIsConsentGiven("true");
        bridge.evaluateShowAlertNotice("true");
        // The expected list fixes both how many of the six show-alert calls reach the listener and
        // what each one reports.
        assertEquals(List.of(true, true, false, false), shown);
    }

    @Test
    public void pageDataReachesItsHandler() {
        WebBridge bridge = new WebBridge(ctx, null, null, false);
        bridge.evaluateVendorConsentRequest("vendors");
        bridge.evaluateOptanonCookieData("cookies");
        bridge.evaluateDomainData("[{\"CustomGroupId\":\"g\",\"Parent\":\"p\"}]");
        // Each evaluate call stores its raw string under the key of its handler class. The domain
        // map comes out in the same format that parseDomains writes.
        assertEquals("vendors", prefs.getString(VendorConsentHandler.KEY, null));
        assertEquals("cookies", prefs.getString(CookieDataHandler.KEY, null));
        assertEquals("{\"g\"=\"p\"}", prefs.getString("DOMAIN_PARENT_ID_MAP", null));
        // no SDK data is stored, so the evaluator gives 0
        assertFalse(prefs.getBoolean(PreferenceFlags.DATA_VALID, true));
    }

    @Test
    public void consentPayloadIsLogged() throws Exception {
        // With the synchronous executor, the enqueue completes before the assert reads the work
        // list.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        new WebBridge(ctx, null, null, false).evaluateConsentLoggingPayload(
                "{\"consentApi\":\"http://127.0.0.1:9/log\",\"consentPayload\":{}}");
        // One work item tagged with the upload worker's class name shows the payload was queued;
        // the worker itself is not run here.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosByTag(ConsentUploadWorker.class.getName()).get().size());
    }
}
