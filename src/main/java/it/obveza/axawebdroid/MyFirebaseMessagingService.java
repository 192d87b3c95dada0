/*
 * Handles Firebase Cloud Messaging: new tokens go to TokenService, and each incoming message
 * becomes a notification that opens WebActivity with the message's "missionid". showNotification
 * picks the alert sound, raises ring and notification volume to maximum, then builds the
 * notification one of three ways by API level: a high-importance channel from Android O, the
 * framework builder from Lollipop, and a basic compat builder before that. The notification id is
 * the mission id as an integer, so a later message for the same mission replaces the earlier
 * notification; unparsable ids share id 0.
 */
package it.obveza.axawebdroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.obveza.axawebdroid.common.Logger;
import it.obveza.axawebdroid.common.TokenService;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Debug logs of the sender and payload, followed by a notification built for every
        // message.
        Logger.debug("MyFirebaseMsgService: From: " + remoteMessage.getFrom());

        if (remoteMessage.getData().size() > 0) {
            Logger.debug("MyFirebaseMsgService: Message data payload: " + remoteMessage.getData());
        }

        if (remoteMessage.getNotification() != null) {
            Logger.debug("MyFirebaseMsgService: Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // A data-only message has no notification part and is shown without a text.
        showNotification(remoteMessage.getData(), (remoteMessage.getNotification() != null) ? remoteMessage.getNotification().getBody() : null);
    }

    @Override
    public void onNewToken(String token) {
        // The token is handed to TokenService as the "TOKEN" extra; nothing is registered here.
        Intent intent = new Intent(this, TokenService.class);
        intent.putExtra("TOKEN", token);

        startService(intent);
    }

    private void showNotification(Map data, String messageText) {
        Uri soundUri = null;
        Notification notification = null;
        NotificationManager notificationManager = null;
        // A message without "missionid" gives null, which becomes a null extra and notification id
        // 0.
        String missionId = (String) data.get("missionid");

        Intent intent = new Intent(this, WebActivity.class);
        // If WebActivity is already in the task, the activities above it are cleared and that
        // instance receives the intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("missionid", missionId);

        // Every message uses request code 0, so FLAG_CANCEL_CURRENT cancels the previous
        // PendingIntent and makes a new one with this mission id.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        soundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.alert);
        // getIdentifier returns 0 when no raw resource named "alert" exists; the default
        // notification sound is used then.
        if (getResources().getIdentifier("alert", "raw", getPackageName()) == 0) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        int notificationId = 0;
        try {
            // "1234" gives id 1234; a non-numeric or null id throws and leaves 0.
            notificationId = Integer.parseInt(missionId);
        }
        catch (Exception ex) {
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Flag 0 changes both volumes without showing a volume panel.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, audioManager.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), 0);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = getString(R.string.channel_id);

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            // The channel is created again for each message; after the first creation its sound
            // and importance stay fixed, and later calls only update name and description.
            NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.setDescription(messageText);
            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setSound(soundUri, audioAttributes);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setSmallIcon(R.drawable.axa_notifica);
            notificationBuilder.setColor(getColor(R.color.notification_color));
            notificationBuilder.setContentTitle("FIELD SERVICE");
            notificationBuilder.setContentText(messageText);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            notificationBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
            textStyle.bigText(messageText);
            notificationBuilder.setStyle(textStyle);
            notificationBuilder.setContentIntent(pendingIntent);
            // A repost with the same id, meaning the same mission, updates silently instead of
            // alerting again.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
        else if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O)) {
            // Between Lollipop and O, sound and colour are set directly on the notification,
            // because there is no channel.
            notification = new Notification.Builder(this)
                    .setContentTitle("FIELD SERVICE")
                    .setContentText(messageText)
                    .setSmallIcon(R.drawable.axa_notifica)
                    .setColor(getResources().getColor(R.color.notification_color))
                    .setSound(soundUri)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setStyle(new Notification.BigTextStyle().bigText(messageText))
                    .build();

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId, notification);
        } else {
            // Before Lollipop a different icon is used, with no colour or expanded text style.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);
            notificationBuilder.setSmallIcon(R.drawable.axa_logo);
            notificationBuilder.setContentTitle("FIELD SERVICE");
            notificationBuilder.setContentText(messageText);
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(soundUri);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notificationId, notificationBuilder.build());
        }
    }
}
