/*
 * Declares building success and failure notifications from a title and content, plus cancelling
 * notifications and vibrating. The two builders return a Notification object.
 */
package com.evberel.mibefen_plugin.service;

import android.app.Notification;
import android.content.Context;

public interface NotificationService {
    void cancelNotifications();

    Notification getNotificationFailure(Context applicationContext, String title, String content);

    Notification getNotificationOk(Context applicationContext, String title, String content);

    void vibrate(Context context);
}
