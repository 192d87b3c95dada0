/*
 * Launches the app against the local portal after accepting this package's hash, then prints the
 * portal URL and what the launch led to. That is the message of a visible alert, the registration
 * form if its view exists, and every activity the login screen started.
 */
package it.obveza.axawebdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric: the portal stand-in runs on this machine and accepts
 * this build, the five permissions are granted and LoginActivity starts from the manifest's
 * launcher entry. Run by the README's start command; left out of the test suite.
 */
public class StartApp extends PortalTest {

    @Test
    public void start() throws Exception {
        acceptApp();
        System.out.println("Portal stand-in: " + portalUrl);
        LoginActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs are skipped because they belong to the integrity check.
        if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        if (activity.findViewById(R.id.registra) != null) {
            System.out.println("Screen: registration form");
        }
        // Each getNextStartedActivity call removes one intent, so the loop drains them all in
        // order.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started: " + next.getComponent().getClassName());
        }
    }
}
