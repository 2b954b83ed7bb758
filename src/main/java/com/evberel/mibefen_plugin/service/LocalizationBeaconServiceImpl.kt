package com.evberel.mibefen_plugin.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.evberel.mibefen_plugin.`object`.NotificationContents
import com.evberel.mibefen_plugin.service.impl.NotificationServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl

import app.log.Logger

/**
 * Foreground service that locates the phone among the gates' iBeacons. Started by
 * MibeFenPluginImpl.startServices and stopped by a start with the "stop" extra set.
 */
class LocalizationBeaconServiceImpl : Service() {
    private val logger = Logger.create("LocalizationBeaconServiceImpl")
    private var notification: Notification? = null

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val contents = PluginStateServiceImpl.getInstance().notificationContents ?: NotificationContents()
        notification = NotificationServiceImpl.getInstance().getNotificationOk(
            applicationContext,
            contents.getNotificationTitleMibefenReady(applicationContext),
            contents.getNotificationMessageMibefenReady(applicationContext)
        )
        startForeground(hashCode(), notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra("stop", false) == true) {
            logger.d("onStartCommand() - stop")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_STICKY
    }
}
