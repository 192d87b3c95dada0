/*
 * Drives WebActivity against the local portal. It checks the page URL loaded for a stored auth
 * code and for an optional mission. It also calls the Android JavaScript bridge the way the page's
 * buttons do, waits for the call to reach the server, then checks the server's tanker, the app's
 * store, the dialog shown and the next activity started.
 */
package it.obveza.axawebdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.obveza.axawebdroid.common.preferences.PreferenceStore;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;

import portal.PortalServer;

public class WebActivityTest extends PortalTest {

    static WebActivity open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static WebActivity.PortalBridge bridge(WebActivity activity) {
        // This is the object registered under the name "Android", which the portal page's onclick
        // handlers call; calling it directly acts like pressing those buttons.
        return (WebActivity.PortalBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // Reads the whole page over HTTPS from the local server and decodes it as UTF-8.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void showsPortalPageOfStoredAuthCodeOrOfTheMission() throws Exception {
        register("AUTH1").alias = "Cisterna 7";
        String page = shadowOf(open(null).webView).getLastLoadedUrl();
        // The auth code comes from TANKER_AUTHCODE, which register stored.
        assertEquals(portalUrl + "Home?authCode=AUTH1", page);
        assertTrue(fetch(page).contains("Cisterna 7"));

        page = shadowOf(open(new Intent().putExtra("missionid", "42")).webView).getLastLoadedUrl();
        assertEquals(portalUrl + "Home?authCode=AUTH1&missionid=42", page);
        // With a missionid the server lists only mission 42. Its tracking button keeps its single
        // quotes because the page's escaping changes only &, <, > and double quotes.
        assertTrue(fetch(page).contains("Android.tracking('42')"));
    }

    @Test
    public void logoutForgetsTheTankerAndReturnsToLogin() throws Exception {
        register("AUTH1");
        // Logout must remove these keys.
        PreferenceStore.getInstance().edit().putLong("INSTALL_DATE", 1L).putString("TANKER_NICKNAME", "x").commit();
        WebActivity activity = open(null);
        bridge(activity).logout();
        // logout reaches the server in the background, so the test waits for the activity to
        // finish.
        await(() -> activity.isFinishing());

        // A known auth code makes the server's LogoutTanker remove the tanker and reply with code
        // 0.
        assertFalse(portal.tankers.containsKey("AUTH1"));
        PreferenceStore store = PreferenceStore.getInstance();
        assertNull(store.getString("TANKER_AUTHCODE", null));
        assertNull(store.getString("INSTALL_DATE", null));
        assertNull(store.getString("TANKER_NICKNAME", null));
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedLogoutShowsConnectionErrorAndKeepsTheStore() throws Exception {
        // No tanker is registered under this code, so the server replies with code 1 to every call
        // that needs one.
        PreferenceStore.getInstance().edit().putString("TANKER_AUTHCODE", "UNKNOWN").commit();
        WebActivity activity = open(null);
        bridge(activity).logout();
        await(() -> app.getString(R.string.alert_connection_error).equals(dialogMessage()));
        // await gives up silently after about five seconds, so this assertion is the real check.
        assertEquals(app.getString(R.string.alert_connection_error), dialogMessage());
        assertEquals("UNKNOWN", PreferenceStore.getInstance().getString("TANKER_AUTHCODE", null));
    }

    @Test
    public void saveAliasStoresItOnPortalAndAppThenRestarts() throws Exception {
        PortalServer.Tanker tanker = register("AUTH1");
        WebActivity activity = open(null);
        bridge(activity).saveAlias("Nuovo");
        await(() -> activity.isFinishing());
        assertEquals("Nuovo", tanker.alias);
        assertEquals("Nuovo", PreferenceStore.getInstance().getString("TANKER_NICKNAME", null));
        // The restart shows up as a new WebActivity start.
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedAliasShowsCommunicationError() throws Exception {
        PreferenceStore.getInstance().edit().putString("TANKER_AUTHCODE", "UNKNOWN").commit();
        bridge(open(null)).saveAlias("Nuovo");
        await(() -> app.getString(R.string.comunication_error).equals(dialogMessage()));
        assertEquals(app.getString(R.string.comunication_error), dialogMessage());
    }

    @Test
    public void trackingRecordsStateM027OnThePortal() throws Exception {
        PortalServer.Tanker tanker = register("AUTH1");
        bridge(open(null)).tracking("42");
        await(() -> tanker.missionStates.containsKey("42"));
        // The server keeps the last newState for each missionId.
        assertEquals("M027", tanker.missionStates.get("42"));
    }

    @Test
    public void missionPhotosOpenTheGalleryWithThePageArguments() {
        register("AUTH1");
        WebActivity activity = open(null);
        bridge(activity).missionPhotos("DOS42", "42", 5, false);
        // No await is needed because the gallery activity is started within the call.
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(AndroidCustomGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals("DOS42", gallery.getStringExtra("dossier_number"));
        assertEquals("42", gallery.getStringExtra("mission_id"));
        assertEquals(5, gallery.getIntExtra("max_sel_element", 0));
        assertFalse(gallery.getBooleanExtra("from_gallery", true));
    }
}
