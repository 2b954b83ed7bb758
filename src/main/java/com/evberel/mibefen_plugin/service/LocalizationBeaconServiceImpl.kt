package com.evberel.mibefen_plugin.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.evberel.mibefen_plugin.enums.GateType
import com.evberel.mibefen_plugin.service.impl.NotificationServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl

import app.log.Logger

import com.external.altbeacon.beacon.Beacon
import com.external.altbeacon.beacon.BeaconManager
import com.external.altbeacon.beacon.RangeNotifier
import com.external.altbeacon.beacon.Region

/**
 * Foreground service that locates the phone among the gates' iBeacons. Started by
 * MibeFenPluginImpl.startServices and stopped by a start with the "stop" extra set. While it runs,
 * it ranges all iBeacons and broadcasts each cycle's beacons to the plugin's receiver.
 */
class LocalizationBeaconServiceImpl : Service() {
    private val logger = Logger.create("LocalizationBeaconServiceImpl")
    private var notification: Notification? = null
    private val gates = Region("mibefen_gates", null, null, null)
    private val rangeNotifier = RangeNotifier { beacons, _ -> broadcastBeacons(beacons) }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        val contents = PluginStateServiceImpl.getInstance().notificationContents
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
            stopRanging()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            val beaconManager = BeaconManager.getInstanceForApplication(this)
            beaconManager.addRangeNotifier(rangeNotifier)
            beaconManager.startRangingBeacons(gates)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        stopRanging()
        super.onDestroy()
    }

    private fun stopRanging() {
        val beaconManager = BeaconManager.getInstanceForApplication(this)
        beaconManager.stopRangingBeacons(gates)
        beaconManager.removeRangeNotifier(rangeNotifier)
    }

    /**
     * Hands one cycle's beacons to the plugin's receiver, inside this app only.
     */
    private fun broadcastBeacons(beacons: Collection<Beacon>) {
        if (beacons.isEmpty()) return
        val intent = Intent("com.evberel.mibefen.MESSAGE").setPackage(packageName)
            .putParcelableArrayListExtra("beacons", ArrayList(beacons))
            .putExtra("gateType", GateType.V3.name)
        sendBroadcast(intent)
    }
}
