package com.evberel.mibefen_plugin.service

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.evberel.mibefen_plugin.enums.GateType
import com.evberel.mibefen_plugin.service.impl.NotificationServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl

import app.log.Logger

import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

/**
 * Foreground service that locates the phone among the gates' iBeacons. Started by
 * MibeFenPluginImpl.startServices and stopped by a start with the "stop" extra set. While it runs,
 * it ranges all iBeacons and broadcasts each cycle's beacons to the plugin's receiver.
 */
class LocalizationBeaconServiceImpl : Service() {
    private val logger = Logger.create("LocalizationBeaconServiceImpl")
    private var notification: Notification? = null
    // The library reads only AltBeacon frames by itself: the region brings the iBeacon layout
    // (Apple's type 0x02 0x15, UUID, major, minor, tx power) and matches only iBeacons
    private val gates = Region("mibefen_gates",
        BeaconParser("ibeacon").setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"), null, null, null)
    /**
     * The same notifier instance is added and removed, so stopRanging removes exactly what
     * onStartCommand added.
     */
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
        // The notification id only has to stay the same for this service instance, and its
        // hashCode does.
        startForeground(hashCode(), notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start with "stop" set tears the service down. A null intent, as after a sticky
        // restart, ranges again.
        if (intent?.getBooleanExtra("stop", false) == true) {
            logger.d("onStartCommand() - stop")
            stopRanging()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        } else {
            val beaconManager = BeaconManager.getInstanceForApplication(this)
            // The library accepts these scan settings only while no consumer is bound, so they are
            // applied before ranging first binds one.
            if (!beaconManager.isAnyConsumerBound) {
                // This foreground service keeps the app running: the library scans in its own bound
                // service rather than in scheduled jobs, every 1.1 s also while no screen of the app shows
                beaconManager.setEnableScheduledScanJobs(false)
                beaconManager.backgroundScanPeriod = 1100
                beaconManager.backgroundBetweenScanPeriod = 0
            }
            beaconManager.addRangeNotifier(rangeNotifier)
            beaconManager.startRangingBeacons(gates)
        }
        // START_STICKY has the system restart the service after killing it, with a null intent.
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
        // Empty cycles send nothing, so the receiver only hears of cycles that saw beacons.
        if (beacons.isEmpty()) return
        val intent = Intent("com.evberel.mibefen.MESSAGE").setPackage(packageName)
            .putParcelableArrayListExtra("beacons", ArrayList(beacons))
            .putExtra("gateType", GateType.V3.name)
        sendBroadcast(intent)
    }
}
