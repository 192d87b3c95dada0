/*
 * Gives each test one HTTPS portal server on a free local port, started by the first test and kept
 * in static fields for later ones. Before each test it resets the shared state: the server's
 * tankers and accepted hashes, Config's URL, LoginActivity's static auth code, the PreferenceStore
 * and the media player shadow. Subclasses then call acceptApp, register, launch and await, which
 * all need that setup done first.
 */
package it.obveza.axawebdroid;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.preferences.EncryptionKeys;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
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
        // Hashes loaded from the properties file are dropped here as well, so the integrity check
        // can pass only in tests that call acceptApp.
        portal.hashes.clear();
        Config.portalUrl = portalUrl;
        // The field is static, so it is cleared to keep an auth code from an earlier test out of
        // the next one.
        LoginActivity.authCode = null;
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.init(app, new EncryptionKeys());
        // Every data source reports a 300 ms duration and no preparation delay, so the shadow
        // player accepts any sound the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    /** Tells the portal that this build of the app is genuine. */
    void acceptApp() throws Exception {
        // Hashes the installed package file with SHA-1 and writes it as lowercase hex. BigInteger
        // drops leading zeros, so a digest starting 0x0a gives a string starting with "a". The
        // server matches the app's CRCCode against this set as an exact string.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(app.getPackageCodePath()).toPath()));
        portal.hashes.add(new BigInteger(1, digest).toString(16));
    }

    /** The message of the latest alert dialog, or null when none was shown. */
    static String dialogMessage() {
        // String.valueOf turns a dialog without a message into the text "null", not into null.
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null
                : String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** True once no integrity check is running behind its progress dialog. */
    static boolean integrityChecked() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // With no dialog at all, instanceof is false, so this is true at once.
        return !(latest instanceof ProgressDialog) || !latest.isShowing();
    }

    /**
     * Starts LoginActivity from the manifest's launcher entry with all five permissions granted,
     * and waits for the integrity check's reply.
     */
    LoginActivity launch() throws InterruptedException {
        shadowOf(app).grantPermissions(PERMISSIONS);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails if the manifest's launcher entry stops pointing at LoginActivity.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
        await(PortalTest::integrityChecked);
        return activity;
    }

    /** Registers a tanker on the portal and stores its auth code in the app. */
    PortalServer.Tanker register(String authCode) {
        PortalServer.Tanker tanker = new PortalServer.Tanker();
        portal.tankers.put(authCode, tanker);
        // commit writes at once, so the auth code is stored before any activity reads it.
        PreferenceStore.getInstance().edit().putString("TANKER_AUTHCODE", authCode).commit();
        return tanker;
    }

    /** Runs the main looper until the condition holds, while background tasks talk to the portal. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds of 25 ms, about five seconds. A timeout does not fail, so
        // callers assert afterwards.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more idle runs the work that was posted in the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
