/*
 * Runs as a foreground service that scans over Bluetooth LE for beacons advertising any of ten
 * service UUIDs, and picks which one to hand to the GATT connection service. Each scan result
 * first updates the matching gate's status fields from its manufacturer data. For beacons whose
 * first service UUID contains "70de11e0", it then adds an RSSI sample to a per-address tracker in
 * gattBeaconsMap. A single-thread scheduler ticks once a second and posts to the main looper,
 * where the strongest tracker seen in the last three seconds is compared with the configured
 * connect RSSI. onStartCommand must call initialize before startBleScan, because the scan settings
 * and callback are only built there, and stopBleScan ends both the scan and the scheduler.
 */
package com.evberel.mibefen_plugin.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.app.ActivityCompat

import com.evberel.mibefen_plugin.enums.GattError
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenState
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl
import com.evberel.mibefen_plugin.service.impl.EventBroadcastServiceUtil
import com.evberel.mibefen_plugin.service.impl.GateResolveServiceImpl
import com.evberel.mibefen_plugin.service.impl.GattConnectionServiceImpl
import com.evberel.mibefen_plugin.service.impl.NotificationServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl
import com.evberel.mibefen_plugin.service.impl.PowerManagementServiceImpl
import com.evberel.mibefen_plugin.service.impl.SharedPreferencesKeyValuePersistenceServiceImpl

import app.beacon.GateConnection
import app.beacon.RssiSample
import app.beacon.SignalTracker

import app.log.Logger

import java.math.BigInteger
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@SuppressLint("MissingPermission", "BatteryLife")
class GattBeaconServiceImpl : Service() {
    companion object {
        /**
         * Low-power scan mode trades result frequency for battery use.
         */
        private const val DEFAULT_SCAN_MODE = ScanSettings.SCAN_MODE_LOW_POWER
        private const val TAG = "GattBeaconServiceImpl"
    }

    private val notificationService: NotificationService = NotificationServiceImpl.getInstance()
    private val powerManagementService: PowerManagementService = PowerManagementServiceImpl.getInstance()

    private val pluginStateService: PluginStateService = PluginStateServiceImpl.getInstance()

    /**
     * Keyed by device address and written only in onScanResult. Entries are never removed, so
     * stale trackers stay here and getStrongestGattBeacon filters them out by age.
     */
    private val gattBeaconsMap = HashMap<String, SignalTracker>()

    /**
     * Its thread only posts work to the main looper, so the trackers are read on the main thread.
     */
    private val gattConnectionRunner: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Non-null once scheduled, which stops gattBeaconRunner from adding a second periodic task on
     * repeated starts.
     */
    private var gattConnectionTask: ScheduledFuture<*>? = null

    private val keyValuePersistenceService: KeyValuePersistenceService = SharedPreferencesKeyValuePersistenceServiceImpl.getInstance()

    private var mBluetoothAdapter: BluetoothAdapter? = null

    private var mBleSettings: ScanSettings? = null
    private var mScanCallback: ScanCallback? = null

    private val logger: Logger = Logger.forTag(TAG)
    /**
     * Stays null when the plugin state holds no notification contents, and is passed to
     * startForeground as it is.
     */
    private var notification: Notification? = null

    /**
     * Schedules the runner once. Once stopBleScan shuts the executor down it cannot be started
     * again, so after that this call schedules nothing.
     */
    private fun gattBeaconRunner() {
        // The first tick runs at once, then one every 1000 ms at a fixed rate.
        if (!gattConnectionRunner.isShutdown && gattConnectionTask == null) gattConnectionTask = gattConnectionRunner.scheduleAtFixedRate({
            Handler(Looper.getMainLooper()).post {
                val strongestGattBeacon = getStrongestGattBeacon()

                if (strongestGattBeacon != null) {
                    val emaScore = strongestGattBeacon.computeEma()
                    // The threshold is read again on each tick, so a changed connection parameter
                    // takes effect within about a second.
                    val connectRssi = PluginStateServiceImpl.getInstance().thresholds.connectionParameter.connectRssi

                    // The comparison is strict: with an EMA of -62 and a connectRssi of -70 the
                    // beacon is handed over, but at exactly -70 it is not.
                    if (emaScore > connectRssi) {
                        GattConnectionServiceImpl.getInstance().handleGattBeacon(strongestGattBeacon)
                    }
                }
            }
        }, 0, 1000, TimeUnit.MILLISECONDS)
    }

    private fun enrichGateWithScanResult(result: ScanResult) {
        val gate = parseGate(result)
        val scanRecord = result.scanRecord

        if (scanRecord != null) {
            // Manufacturer-specific payload (id 1157): one gate status field per byte
            val data = scanRecord.manufacturerSpecificData.get(1157)

            // A payload of fewer than six bytes leaves the gate untouched, its timestamp included.
            if (data != null && data.size > 5) {
                gate?.run {
                    // Bytes 0 and 1 are not masked, so they keep their sign: 0x9C gives a sequence
                    // of -100, while the same byte in positions 3 to 5 gives 156.
                    this.sequence = data[0].toInt()
                    this.rank = data[1].toInt()

                    // Byte 2 holds three status bits
                    this.openFlag = (data[2].toInt() and 0x01) == 1
                    // Example: a byte 2 of 0x05 sets openFlag and checkedFlag and clears
                    // validFlag.
                    this.validFlag = (data[2].toInt() and 0x02) == 2
                    this.checkedFlag = (data[2].toInt() and 0x04) == 4

                    this.group = data[3].toInt() and 0xFF
                    this.slot = data[4].toInt() and 0xFF
                    this.priority = data[5].toInt() and 0xFF


                    // Records when the gate's status last came from an advertisement.
                    this.timestamp = System.currentTimeMillis()
                }
            }

            // Bytes 6 to 8 form a dotted label
            if (data != null && data.size > 8) {
                val major = data[6].toInt() and 0xFF
                val minor = data[7].toInt() and 0xFF
                val patch = data[8].toInt() and 0xFF

                // Example: bytes 6, 7 and 8 holding 1, 2 and 3 give the label "1.2.3". This needs
                // at least nine bytes and a resolved gate.
                gate?.label = "$major.$minor.$patch"
            }
        }
    }

    private fun initialize() {
        val bluetoothManager = getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
        mBluetoothAdapter = bluetoothManager.adapter

        // Aggressive matching with all-matches callbacks reports every matching advertisement, not
        // just first-seen and lost events, so the sample lists keep filling.
        mBleSettings = ScanSettings.Builder()
            .setScanMode(DEFAULT_SCAN_MODE)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .build()

        mScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                val device = result.device

                // Runs before the beacon check, so gates behind any filtered UUID get their status
                // updated, not only the tracked ones.
                enrichGateWithScanResult(result)

                if (device == null || !isMfGattBeacon(result)) return

                val sample = RssiSample(result.rssi)

                var tracker = gattBeaconsMap[result.device.address]
                if (tracker == null) {
                    // A new tracker is stored under the address at the end of this method.
                    tracker = SignalTracker(result.device.address, System.currentTimeMillis())
                } else {
                    // Refreshing the timestamp keeps the tracker inside the three-second window
                    // used by getStrongestGattBeacon.
                    tracker.timestamp = System.currentTimeMillis()
                }

                // The trim runs before the add, so the list tops out at 11 samples: at 11, the
                // oldest is dropped to make 10, and the new sample brings it back to 11.
                if (tracker.samples.size > 10) {
                    tracker.samples.removeAt(0)
                }

                tracker.samples.add(sample)

                gattBeaconsMap[device.address] = tracker
            }

            override fun onScanFailed(errorCode: Int) {
                logger.debug("onScanFailed() - SCAN failed with error $errorCode")

                // A scan failure is only logged and reported to the data logger. Nothing here
                // restarts the scan.
                DataLoggerServiceImpl.getInstance()
                    .sendDataLoggable(GattError.BLE_DEVICE_SCAN_FAILED, "SCAN failed with error $errorCode")
            }
        }
    }

    private fun isMfGattBeacon(result: ScanResult): Boolean {
        // Only the first advertised service UUID is checked, by substring, against the prefix of
        // the first UUID in createScanFilters.
        return result.scanRecord!!.serviceUuids!![0].toString().contains("70de11e0")
    }

    private fun isNotOlderThan3Seconds(timestamp: Long): Boolean {
        // The bound is inclusive, so a tracker last seen exactly 3000 ms ago still counts.
        return timestamp >= System.currentTimeMillis() - 3000
    }

    // Company id (pairs 2 and 3) and gate id (pairs 4 and 5) are taken from the last four bytes of
    // the device address
    private fun parseGate(result: ScanResult): GateConnection? {
        // Example: the address 00:11:22:33:44:55 gives company id 8755 (hex 2233) and gate id
        // 17493 (hex 4455), both passed on as decimal strings.
        val addressParts = result.device.address.split(":".toRegex())
        val majorBytes =
            BigInteger(
                java.lang.String.format("%s%s", addressParts[2], addressParts[3]),
                16
            )
        val minorBytes =
            BigInteger(
                java.lang.String.format("%s%s", addressParts[4], addressParts[5]),
                16
            )

        // The gate id is passed first, then the company id. When this yields null,
        // enrichGateWithScanResult skips every update.
        return GateResolveServiceImpl.getInstance().getByGateIdAndCompanyId(minorBytes.toString(), majorBytes.toString())
    }

    /**
     * Rebuilt on each startBleScan call. The scanner reports any advertisement that matches at
     * least one of these filters.
     */
    fun createScanFilters(): List<ScanFilter> {
        val filters: MutableList<ScanFilter> = ArrayList()

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("70de11e0-8504-4108-b387-6ceb6ea8886e")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4111-a771-077d42ed5bc5")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4113-a771-077d42ed5bc5")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4116-a771-077d42ed5bc5")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("a1523cc0-8504-e17a-8bad-ed14b483d139")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("21523cc0-8504-e17a-8bad-ed14b483d139")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("c1523cc0-8504-e17a-8bad-ed14b483d139")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4121-a771-077d42ed5bc5")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4123-a771-077d42ed5bc5")))
                .build()
        )

        filters.add(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(UUID.fromString("41a09617-8504-4126-a771-077d42ed5bc5")))
                .build()
        )

        return filters
    }

    fun getStrongestGattBeacon(): SignalTracker? {
        // Returns null when no tracker is fresh. Among fresh trackers the highest EMA wins, so -60
        // beats -75.
        return gattBeaconsMap.values.stream().filter { tracker ->
            isNotOlderThan3Seconds(tracker.timestamp)
        }.max(Comparator.comparing { tracker: SignalTracker -> tracker.computeEma() }).orElse(null)
    }

    private fun startBleScan() {
        val bluetoothLeScanner = mBluetoothAdapter?.bluetoothLeScanner
        // The runtime BLUETOOTH_SCAN check applies only from Android 12 (API 31) onward.
        if (bluetoothLeScanner != null &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
        ) {
            // An algorithm parameter id of -1 still starts the scan, but reports
            // RUNNING_WITH_ISSUES instead of RUNNING.
            val state: MibeFenState =
                if (PluginStateServiceImpl.getInstance()
                    .thresholds.algorithmParameter.algorithmParameterId == -1L
                ) {
                    MibeFenState.RUNNING_WITH_ISSUES
                } else {
                    MibeFenState.RUNNING
                }

            EventBroadcastServiceUtil.throwErrorOrEvent(state, this, "BT GATT Scan started")

            // Flushes results already batched for this callback before the new scan starts with
            // it.
            bluetoothLeScanner.flushPendingScanResults(mScanCallback)
            bluetoothLeScanner.startScan(createScanFilters(), mBleSettings, mScanCallback)

            // Saved only when a scan actually starts, not on the failure branch.
            keyValuePersistenceService.lastScanStartTimeInUtcMillis = System.currentTimeMillis()
        } else {
            // This branch covers both a missing scanner, as when the adapter is off, and a denied
            // scan permission, even though the message names only the scanner.
            EventBroadcastServiceUtil.throwErrorOrEvent(
                MibeFenError.BLUETOOTH_NOT_ACTIVE, this,
                "BT GATT Scan initialization failed. Scanner is null."
            )

            logger.debug("startBleScan() - SCAN initialization failed. ")
        }
    }

    /**
     * A started-only service: binding is not offered, so null is returned.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()

        pluginStateService.notificationContents?.let {
            notification = notificationService.getNotificationOk(
                applicationContext,
                it.getNotificationTitleDirectToGate(applicationContext),
                it.getNotificationMessageDirectToGate(applicationContext)
            )
        }
        // The service's hash code serves as the notification id. If no notification contents are
        // configured, the plugin state gives the default contents.
        startForeground(hashCode(), notification)
    }

    /**
     * Stops the runner and the scan first. stopForeground(true) then removes the notification.
     */
    override fun onDestroy() {
        stopBleScan()
        stopForeground(true)
        stopSelf()
        super.onDestroy()
    }

    /**
     * A "stop" extra only stops the service. Any other start, including a sticky restart with a
     * null intent, stops the earlier scan, rebuilds the callback and starts scanning; the runner is
     * scheduled once.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent counts as no stop request, so a sticky restart goes down the scanning
        // branch.
        if (intent?.getBooleanExtra("stop", false) == true) {
            stopForeground(true)
            stopSelf()
            // Both branches return START_STICKY, so the system may recreate the service after it
            // is killed.
            return START_STICKY
        } else {
            // Stops the scan tied to the old callback before initialize replaces it. Otherwise a
            // second start would leave the earlier scan running on a callback this service no
            // longer holds.
            mScanCallback?.let { mBluetoothAdapter?.bluetoothLeScanner?.stopScan(it) }
            initialize()
            startBleScan()

            gattBeaconRunner()
            // Acquired again on every start that is not a stop request.
            powerManagementService.acquireWakelock(this)

            return START_STICKY
        }
    }

    fun stopBleScan() {
        // shutdownNow cancels the periodic task, but ticks already posted to the main looper can
        // still run.
        if (gattConnectionRunner.isShutdown == false) gattConnectionRunner.shutdownNow()

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter?.bluetoothLeScanner != null) {
                try {
                    mBluetoothAdapter?.bluetoothLeScanner!!.flushPendingScanResults(mScanCallback)
                    mBluetoothAdapter?.bluetoothLeScanner!!.stopScan(mScanCallback)

                    // The connection service is stopped 2000 ms later on the main looper, after
                    // the scan has ended.
                    Handler(Looper.getMainLooper()).postDelayed({
                        GattConnectionServiceImpl.getInstance().stop()
                    }, 2000);

                } catch (e: Exception) {
                    // Any exception from flushing or stopping is logged and swallowed, so the rest
                    // of onDestroy still runs.
                    logger.log("stopBleScan() - Failed to deconstruct LE Scanner", e)
                }
            }
        }

    }
}
