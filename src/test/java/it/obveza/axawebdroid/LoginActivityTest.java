/*
 * Robolectric tests for the launcher LoginActivity against the local portal server from
 * PortalTest. They cover the start-up gates: permissions, the rooted-device check, the integrity
 * check and portal reachability. They also cover the consent screen opened for a result, the
 * registration form with its field checks and portal call, and the move of a stored auth code from
 * plain preferences into PreferenceStore. The last group covers the info menu and the exit
 * controls. Most tests call acceptApp before launch, because without it the integrity error dialog
 * appears instead.
 */
package it.obveza.axawebdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.onetrust.otpublisherssdk.OTPublishersSDKActivity;

import it.obveza.axawebdroid.common.Config;
import it.obveza.axawebdroid.common.preferences.PreferenceStore;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import portal.PortalServer;

public class LoginActivityTest extends PortalTest {

    /**
     * Fills in phone, supplier code and alias, then submits with the registra button; validation
     * and the portal request start from that click.
     */
    static void fill(LoginActivity activity, String phone, String supplier, String alias) {
        ((EditText) activity.findViewById(R.id.myMobilePhone)).setText(phone);
        ((EditText) activity.findViewById(R.id.mySupplierCode)).setText(supplier);
        ((EditText) activity.findViewById(R.id.myAlias)).setText(alias);
        activity.findViewById(R.id.registra).performClick();
    }

    @Test
    public void launcherRunsIntegrityCheckThenRegistrationFormAndConsentScreen() throws Exception {
        // With acceptApp the integrity check passes, so start-up reaches the form and then asks
        // for consent.
        acceptApp();
        LoginActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.registra));
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The consent screen is started for a result with request code 1.
        assertEquals(1, consent.requestCode);
        assertEquals(OTPublishersSDKActivity.class.getName(), consent.intent.getComponent().getClassName());

        // closing the consent screen returns to the registration form
        OTPublishersSDKActivity screen = Robolectric.buildActivity(OTPublishersSDKActivity.class, consent.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the consent layout acts as its close control.
        layout.getChildAt(1).performClick();
        assertTrue(screen.isFinishing());
        // Delivering the finished screen's result code back to the login activity must not close
        // it.
        shadowOf(activity).receiveResult(consent.intent, shadowOf(screen).getResultCode(), null);
        assertFalse(activity.isFinishing());
        assertNotNull(activity.findViewById(R.id.registra));
    }

    @Test
    public void deniedPermissionsShowToastAndFinish() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Start-up asks for permissions with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // There are five grant entries, one per requested permission; denying the first is enough
        // to show the toast and finish.
        activity.onRequestPermissionsResult(100, PERMISSIONS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0, 0, 0});
        assertEquals("Permissions Denied", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        LoginActivity cameraDenied = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Denying only the last entry also closes the activity, so every permission is required.
        cameraDenied.onRequestPermissionsResult(100, PERMISSIONS, new int[]{0, 0, 0, 0, PackageManager.PERMISSION_DENIED});
        assertTrue(cameraDenied.isFinishing());
    }

    @Test
    public void rootedDeviceGetsBlockingDialogThatClosesTheApp() throws Exception {
        // Installing a package with this root-manager name makes the rooted-device check fire at
        // launch.
        PackageInfo rootManager = new PackageInfo();
        rootManager.packageName = "com.topjohnwu.magisk";
        shadowOf(app.getPackageManager()).installPackage(rootManager);
        LoginActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.is_rooted_device), dialogMessage());
        // The dialog cannot be dismissed, so its button is the only way out.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish takes effect once the main looper has run the tasks posted by the click.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedAuthCodeAndGenuineAppGoToWebActivity() throws Exception {
        // With an accepted app and a stored auth code, the form is skipped.
        acceptApp();
        register("AUTH1");
        LoginActivity activity = launch();
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void integrityCheckFailureAndUnreachablePortalShowTheirDialogs() throws Exception {
        // Without acceptApp the integrity check fails and its dialog appears.
        launch();
        assertEquals(app.getString(R.string.error_integrity_check), dialogMessage());

        // With the server stopped, launch reports the portal as unreachable.
        portal.stop();
        try {
            launch();
            assertTrue(dialogMessage().startsWith("Impossibile raggiungere il server"));
        } finally {
            // Cleared in finally, even if an assert fails, so later code does not reuse the
            // already-stopped server.
            portal = null;
        }
    }

    @Test
    public void slowPortalLeavesTheFormBehindTheProgressDialog() throws Exception {
        LoginActivity activity;
        // A bound socket that never answers holds the integrity request open for as long as the
        // socket lives.
        try (ServerSocket silent = new ServerSocket(0)) {
            Config.portalUrl = "https://localhost:" + silent.getLocalPort() + "/atm/";
            shadowOf(app).grantPermissions(PERMISSIONS);
            long start = System.currentTimeMillis();
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // Setup must return within five seconds, so the integrity request is not blocking the
            // main thread.
            assertTrue(System.currentTimeMillis() - start < 5000);
            // The check has not completed while the socket is still open.
            assertFalse(integrityChecked());
        }
        // Closing the socket at the end of the try lets the request fail. The unreachable dialog
        // then appears while the form stays in place.
        await(PortalTest::integrityChecked);
        assertTrue(dialogMessage().startsWith("Impossibile raggiungere il server"));
        assertNotNull(activity.findViewById(R.id.registra));
    }

    @Test
    public void registrationStoresAuthCodeSendsTokenAndOpensWebActivity() throws Exception {
        acceptApp();
        LoginActivity activity = launch();
        fill(activity, "+393331234567", "FORN01", "Cisterna 7");
        // Registration is complete once the portal holds a tanker with a token; the auth code is
        // the portal's key for that tanker.
        await(() -> portal.tankers.values().stream().anyMatch(t -> t.token != null));

        String authCode = portal.tankers.keySet().iterator().next();
        PortalServer.Tanker tanker = portal.tankers.get(authCode);
        // A leading + becomes 00 before the number is sent.
        assertEquals("00393331234567", tanker.msisdn);
        assertEquals("CARBURANTE,RIFORNIMENTO", tanker.tipoMissioni);
        // The token sent is the one the messaging library reports.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), tanker.token);
        PreferenceStore store = PreferenceStore.getInstance();
        assertEquals(authCode, store.getString("TANKER_AUTHCODE", null));
        assertEquals("Cisterna 7", store.getString("TANKER_NICKNAME", null));
        // The install date stored is the static value that LoginActivity holds.
        assertEquals(LoginActivity.installDate, store.getLong("INSTALL_DATE", 0));
        assertEquals(WebActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownSupplierGetsSupplierCodeDialog() throws Exception {
        acceptApp();
        LoginActivity activity = launch();
        // With this supplier code the portal answers with the supplier error and creates no
        // tanker.
        fill(activity, "3331234567", "NESSUNO", "");
        await(() -> app.getString(R.string.error_supplierCode).equals(dialogMessage()));
        assertEquals(app.getString(R.string.error_supplierCode), dialogMessage());
        assertTrue(portal.tankers.isEmpty());
    }

    @Test
    public void invalidFormOrNoConnectionShowErrorsWithoutRequest() throws Exception {
        acceptApp();
        LoginActivity activity = launch();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        EditText phone = activity.findViewById(R.id.myMobilePhone);
        EditText supplier = activity.findViewById(R.id.mySupplierCode);
        EditText alias = activity.findViewById(R.id.myAlias);

        fill(activity, "", "", "");
        // Empty phone and supplier fields both get the incomplete-form error; an empty alias is
        // accepted.
        assertEquals(app.getString(R.string.uncomplete_login), phone.getError().toString());
        assertEquals(app.getString(R.string.uncomplete_login), supplier.getError().toString());
        // Dashes in the phone number fail the format check.
        fill(activity, "333-1234567", "FORN01", "");
        assertEquals(app.getString(R.string.error_formatPhoneNumber), phone.getError().toString());
        // A 16-character alias exceeds the 15-character limit.
        fill(activity, "3331234567", "FORN01", "1234567890123456");
        assertEquals("Lunghezza massima 15 caratteri", alias.getError().toString());
        // No new dialog appeared, so validation failures stop before any request is made.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing both Wi-Fi and mobile network info makes the connection check fail before the
        // portal is called.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        fill(activity, "3331234567", "FORN01", "");
        assertEquals(app.getString(R.string.alert_no_connectio), dialogMessage());
        assertTrue(portal.tankers.isEmpty());
    }

    @Test
    public void communicationErrorPlaysAlertSound() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Captures each MediaPlayer's shadow as it is created, so the alert sound can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        acceptApp();
        LoginActivity activity = launch();
        // With aliasField nulled, the submit ends in the communication-error dialog, as asserted
        // below.
        activity.aliasField = null;
        fill(activity, "3331234567", "FORN01", "x");
        assertEquals(app.getString(R.string.comunication_error), dialogMessage());
        // The sound is the raw alert resource, played through an android.resource URI and left in
        // the started state.
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.alert), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void plainAuthCodeMovesToPreferenceStore() throws Exception {
        acceptApp();
        // OLD1 is put on the portal so the migrated code is still accepted.
        portal.tankers.put("OLD1", new PortalServer.Tanker());
        // AXA_PREFERENCES is the plain preference file the values move from; commit writes it
        // before launch reads it.
        app.getSharedPreferences("AXA_PREFERENCES", Context.MODE_PRIVATE).edit()
                .putString("TANKER_AUTHCODE", "OLD1").putLong("INSTALL_DATE", 1234L).commit();
        launch();
        assertEquals("OLD1", PreferenceStore.getInstance().getString("TANKER_AUTHCODE", null));
        assertEquals(1234L, PreferenceStore.getInstance().getLong("INSTALL_DATE", 0));
        // After migration the old file is left empty.
        assertTrue(app.getSharedPreferences("AXA_PREFERENCES", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void infoMenuExitButtonAndBackKey() throws Exception {
        acceptApp();
        java.util.Calendar date = java.util.Calendar.getInstance(java.util.Locale.ITALY);
        // Calendar months count from zero, hence the MARCH constant; a fixed day lets the info
        // text be matched exactly.
        date.set(2024, java.util.Calendar.MARCH, 5);
        LoginActivity activity = launch();
        // Written after launch and just before the menu reads it, so the dialog shows this date.
        PreferenceStore.getInstance().edit().putLong("INSTALL_DATE", date.getTimeInMillis()).commit();
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().getItem(0));
        TextView info = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertTrue(info.getText().toString().contains(app.getString(R.string.info_version) + ": 1.0"));
        // The date appears as day/month/year without zero padding.
        assertTrue(info.getText().toString().contains(app.getString(R.string.info_installation_date) + ": 5/3/2024"));

        // Back does not close the form; only the exit button does.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
