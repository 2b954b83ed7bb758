/*
 * Builds the notifications shown while BLE scanning runs and plays vibration feedback, both
 * through system services taken from the passed context. The failure and OK variants differ only
 * in accent color and both go through getNotification, which registers the channel and stores the
 * NotificationManager that cancelNotifications later uses, so a notification has to be built
 * before cancelling works. One lazily created instance is shared through getInstance.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import com.evberel.mibefen_plugin.service.NotificationService;

public class NotificationServiceImpl implements NotificationService {

    // Singleton
    public static NotificationServiceImpl instance;

    /**
     * Both notification variants post to this one channel id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "ble_notification_channel";
    public NotificationManager notificationManager;

    public static NotificationServiceImpl getInstance(){
        if(instance==null){
            instance = new NotificationServiceImpl();
        }
        return instance;
    }

    private Notification getNotification(Context context, String title, String content, int color) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Registering an existing channel id again does not change its lights or vibration on
        // Android, so the first color used stays on the channel.
        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "Scanning Active",
                NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(color);
        notificationChannel.enableVibration(false);

        notificationManager.createNotificationChannel(notificationChannel);
        // Android 12 and later require each PendingIntent to declare its mutability, hence
        // FLAG_IMMUTABLE alongside FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, NotificationServiceImpl.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Auto-cancel removes the notification when tapped; FOREGROUND_SERVICE_IMMEDIATE shows it
        // at once instead of letting the system delay a foreground service notification.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(content)
                .setColor(color)
                .setSmallIcon(PluginStateServiceImpl.getInstance().getNotificationContents().getDrawableResourceIdIcon()) // needs to be a drawable
                .setContentIntent(pendingIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);

        return notificationBuilder.build();
    }

    @Override
    public void cancelNotifications() {
        // cancelAll removes every notification this app has posted, not just the ones built here.
        notificationManager.cancelAll();
    }

    @Override
    public Notification getNotificationFailure(Context context, String title, String content) {
        return this.getNotification(context, title, content, Color.RED);
    }

    @Override
    public Notification getNotificationOk(Context context, String title, String content) {
        return this.getNotification(context, title, content, Color.BLACK);
    }

    @Override
    public void vibrate(Context context) {
        // Vibration happens only when the plugin state allows it; otherwise the call does nothing.
        if (PluginStateServiceImpl.getInstance().shouldVibrate()) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Waveform: start at once, vibrate 50 ms, pause 50 ms, vibrate 200 ms; the -1
                // repeat index plays it once.
                long[] pattern = {0, 50, 50, 200};
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                // Before Android O only a plain 500 ms vibration is available.
                vibrator.vibrate(500);
            }
        }
    }

}
