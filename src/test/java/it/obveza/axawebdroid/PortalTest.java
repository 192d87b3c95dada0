package it.obveza.axawebdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import portal.PortalServer;

/**
 * Base of the app's tests: the portal stand-in runs on this machine and Config points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
    static PortalServer portal;
    static String portalUrl;
    Application app;

    @Before
    public void startPortal() throws Exception {
        if (portal == null) {
            portal = new PortalServer(PortalServer.load(new File("stubs/portal/portal.properties")));
            portalUrl = portal.start(0, new File("target/portal.p12"), "portal".toCharArray());
        }
        portal.tankers.clear();
        portal.hashes.clear();
        Config.portalUrl = portalUrl;
        LoginActivity.authCode = null;
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(app, new EncryptionKeys());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    /** Registers a tanker on the portal and stores its auth code in the app. */
    PortalServer.Tanker register(String authCode) {
        PortalServer.Tanker tanker = new PortalServer.Tanker();
        portal.tankers.put(authCode, tanker);
        PreferenceStore.getInstance().edit().putString("TANKER_AUTHCODE", authCode).commit();
        return tanker;
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the portal. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
