/*
 * Checks the app's messaging service, found through the manifest the way the push host finds it. A
 * push becomes a notification whose id comes from missionid and whose tap opens WebActivity, and
 * the ring and notification volumes are raised to maximum. A new token reaches the portal through
 * TokenService only when an auth code is stored.
 */
package it.obveza.axawebdroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.obveza.axawebdroid.common.TokenService;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import portal.PortalServer;

public class PushTest extends PortalTest {

    /** The messaging service that the manifest declares, created as the push host creates it. */
    FirebaseMessagingService messagingService() throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(event, 0);
        // Takes the first service that the manifest declares for the messaging event; if none is
        // declared, get(0) throws.
        Class<?> type = Class.forName(services.get(0).serviceInfo.name);
        // Each call builds and creates a fresh service instance.
        return (FirebaseMessagingService) Robolectric.buildService(type.asSubclass(Service.class)).create().get();
    }

    @Test
    public void messageBecomesNotificationThatOpensTheMission() throws Exception {
        messagingService().onMessageReceived(new RemoteMessage("portal", Collections.singletonMap("missionid", "42"), "Nuova missione"));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the missionid, which is 42 here.
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals(app.getString(R.string.channel_id), notification.getChannelId());
        assertEquals("FIELD SERVICE", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Nuova missione", notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("missionid"));

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_RING), audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));

        messagingService().onMessageReceived(new RemoteMessage("portal", Collections.emptyMap(), "Avviso"));
        // Without a missionid the notification id is 0.
        assertEquals("Avviso", shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TEXT));

        // a data-only message has no notification part
        messagingService().onMessageReceived(new RemoteMessage("portal", Collections.singletonMap("missionid", "7"), null));
        // Even without a body a notification is posted, with the missionid as its id.
        assertEquals(WebActivity.class.getName(), shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /** Hands a new token to the messaging service and runs the TokenService start that follows. */
    void newToken(String token) throws Exception {
        // Makes AsyncTask work run inline on the calling thread, so any task the service starts
        // finishes inside startCommand.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        messagingService().onNewToken(token);
        // onNewToken must have requested TokenService. Robolectric only records that start, so the
        // test then runs it itself.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TokenService.class.getName(), start.getComponent().getClassName());
        // Passes flags 0 and start id 1 to onStartCommand.
        Robolectric.buildService(TokenService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void newTokenIsSentWithStoredAuthCode() throws Exception {
        PortalServer.Tanker tanker = register("AUTH1");
        newToken("TOKEN1");
        // The portal stores RegIdRegistration's regId on the tanker it finds by authCode.
        assertEquals("TOKEN1", tanker.token);
    }

    @Test
    public void newTokenWithoutAuthCodeIsNotSent() throws Exception {
        // The tanker exists only on the server and the app's store has no TANKER_AUTHCODE, so the
        // token must stay unsent.
        PortalServer.Tanker tanker = new PortalServer.Tanker();
        portal.tankers.put("AUTH1", tanker);
        newToken("TOKEN1");
        assertNull(tanker.token);
    }
}
