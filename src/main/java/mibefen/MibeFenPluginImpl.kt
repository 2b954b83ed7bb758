/*
 * Runs a beacon-scanning flow. startMibeFen checks the token, deprecation, device support,
 * permissions and hardware, stores the skiing state and schedules a delayed start of two
 * foreground services. stopMibeFen sends those services "stop" intents and then releases the
 * wakelock, the network observer and the connections. One not-exported broadcast receiver on the
 * plugin context turns incoming beacons into GateBeacons for gate resolution and forwards errors,
 * events and states to the optional callbacks. The two synchronized methods startServices and
 * stopMibeFen share scanTask and the two intents, so a cancelled start stays off.
 */
package mibefen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.core.content.ContextCompat

import org.altbeacon.beacon.Beacon
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback
import com.evberel.mibefen_plugin.callback.EventUpdateCallback
import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback
import com.evberel.mibefen_plugin.callback.StateUpdateCallback
import com.evberel.mibefen_plugin.enums.GateType
import com.evberel.mibefen_plugin.enums.InfoEvent
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenEvent
import com.evberel.mibefen_plugin.enums.MibeFenState
import com.evberel.mibefen_plugin.`object`.MibeFenTicket
import com.evberel.mibefen_plugin.`object`.NotificationContents
import com.evberel.mibefen_plugin.service.GattBeaconServiceImpl
import com.evberel.mibefen_plugin.service.KeyValuePersistenceService
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl
import com.evberel.mibefen_plugin.service.impl.EventBroadcastServiceUtil
import com.evberel.mibefen_plugin.service.impl.GateResolveServiceImpl
import com.evberel.mibefen_plugin.service.impl.GattConnectionServiceImpl
import com.evberel.mibefen_plugin.service.impl.PermissionCheckServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl
import com.evberel.mibefen_plugin.service.impl.PowerManagementServiceImpl
import com.evberel.mibefen_plugin.service.impl.SharedPreferencesKeyValuePersistenceServiceImpl
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl
import com.evberel.mibefen_plugin.service.impl.TicketServiceImpl

import app.beacon.GateBeacon
import app.log.Logger

import java.util.Optional
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.stream.Collectors

/**
 * Only one instance is built, through the companion's getInstance; building it registers the
 * broadcast receiver.
 */
class MibeFenPluginImpl : InternalPlugin {
    private var localizationIntent: Intent? = null
    private var gattIntent: Intent? = null
    /**
     * The setter is private, so only setState and the receiver's state broadcasts change this
     * value, and both also notify stateCallback.
     */
    var state: MibeFenState? = MibeFenState.OFF
        private set
    /**
     * Set to true only by registerReceiver and to false only in unregisterReceivers. Callers check
     * this flag before calling registerReceiver.
     */
    private var receiverRegistered = false
    private val persistenceService: KeyValuePersistenceService
    /**
     * This scheduler runs every delayed startServices call on one thread. scheduleScan cancels any
     * pending task, so at most one start is queued at a time.
     */
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the most recent scheduled start. stopMibeFen cancels it, and startServices checks it
     * so that a cancelled start does nothing.
     */
    private var scanTask: Future<*>? = null
    var errorCallback: ErrorUpdateCallback? = null
    var eventCallback: EventUpdateCallback? = null
    var stateCallback: StateUpdateCallback? = null
    private val logger = Logger.create("InternalMibeFenPluginImpl")
    /**
     * Makes sure the receiver is registered, replaces any pending start and schedules
     * startServices after the wait from calculateScanWaitTime. It returns at once and the services
     * start later on the scheduler thread.
     */
    fun scheduleScan(context: Context) {
        //unregister if there's a receiver from another context
        unregisterReceivers(context)

        //register receiver for current context
        if (!receiverRegistered) {
            registerReceiver()
        }
        // cancel(true) also interrupts a start that is already running. A start that has already
        // finished is not undone.
        if (scanTask != null && !scanTask!!.isCancelled) {
            scanTask!!.cancel(true)
        }
        scanTask = scheduler.schedule(
            Runnable { this.startServices() },
            calculateScanWaitTime(),
            TimeUnit.MILLISECONDS
        )
    }

    /**
     * Keeps each new scan start at least 16 s after the last recorded scan start, which is read
     * from persistenceService, and adds a 1 s delay when that gap has already passed.
     */
    private fun calculateScanWaitTime(): Long {
        val timeSinceLastScan =
            System.currentTimeMillis() - persistenceService.lastScanStartTimeInUtcMillis
        logger.d("calculateScanWaitTime() - Difference between last scan start in seconds: " + timeSinceLastScan / 1000)
        val timeToWait: Long
        // Example: 20000 ms since the last start gives 1000 ms. A gap of exactly 15000 ms takes
        // the else branch and gives 15000 − 15000 + 1000 = 1000 ms, so the result is the same.
        if (timeSinceLastScan > 15 * 1000) {
            timeToWait = 1000
        } else {
            // Example: a scan started 5000 ms ago gives 15000 − 5000 + 1000 = 11000 ms, so the
            // next start comes 16 s after the previous one.
            timeToWait = 15 * 1000 - timeSinceLastScan + 1000
        }
        logger.d("calculateScanWaitTime() - Calculated wait time in seconds: " + timeToWait / 1000)
        return timeToWait
    }

    /**
     * When this method returns, the receiver is registered on the plugin context, whatever context
     * was passed in. Passing the plugin context itself never unregisters; it only registers when
     * the receiver is not yet registered.
     */
    fun unregisterReceivers(context: Context) {
        // The receiver is registered on MibeFenPlugin.getContext(), so it must also be
        // unregistered there. Only a context different from that one triggers the unregister.
        if (MibeFenPlugin.getContext() != context && receiver != null && receiverRegistered) {
            receiverRegistered = false
            // Any exception here is logged and ignored. The flag is already false, so the receiver
            // is registered again just below.
            try {
                MibeFenPlugin.getContext().unregisterReceiver(receiver)
            } catch (e: Exception) {
                logger.d("unregisterReceivers() - Tried to unregister broadcastReceiver, which wasn't registered.")
            }
        }
        // This re-registers on the plugin context right after an unregister, and on first use.
        if (!receiverRegistered) {
            registerReceiver()
        }
    }

    /**
     * Each step runs even if the flow never started. Intents that were never created are skipped.
     * Runs under the same lock as startServices, so a start already under way ends first.
     */
    @Synchronized
    override fun stopMibeFen() {
        logger.d("stopMibeFen()")
        if (scanTask != null && !scanTask!!.isCancelled) {
            scanTask!!.cancel(true)
        }
        // With no current ticket, the logged ticket id is an empty string.
        val currentTicket = PluginStateServiceImpl.getInstance().currentTicket
        val ticketId = if (currentTicket == null) "" else currentTicket.barcode
        // Failures in startMibeFen after PREPARING call this method while the state is still
        // PREPARING, so a start that failed does not log a STOP_MOBILE_FLOW event.
        if (state != MibeFenState.PREPARING) {
            DataLoggerServiceImpl.getInstance()
                .sendDataLoggable(InfoEvent.STOP_MOBILE_FLOW, "ticket.id: $ticketId")
        }
        // Clears the stored skiing state before the services are told to stop.
        PluginStateServiceImpl.getInstance().clearSkiingState()
        if (gattIntent != null) {
            // This sets the extra on the intent object that startServices created and sends it
            // again, so the same service receives the stop request.
            gattIntent!!.putExtra("stop", true)
            ContextCompat.startForegroundService(MibeFenPlugin.getContext(), gattIntent!!)
        }
        if (localizationIntent != null) {
            localizationIntent!!.putExtra("stop", true)
            ContextCompat.startForegroundService(MibeFenPlugin.getContext(), localizationIntent!!)
        }
        PowerManagementServiceImpl.getInstance().releaseWakelock()

        // Shut down network observer
        SystemCheckServiceImpl.getInstance().shutdownNetworkObserver()

        //Clean up connections if there are any
        GattConnectionServiceImpl.getInstance().onDestroy()
        // setState also reports OFF to stateCallback on the calling thread.
        setState(MibeFenState.OFF)
    }

    @Synchronized
    private fun startServices() {
        // Both services start as foreground services, and "stop" = false marks this as a start.
        // stopMibeFen reuses these intent objects; a start that a stop cancelled starts nothing.
        if (scanTask?.isCancelled == true) return
        // Each start builds new intents, which replace the ones that a later stopMibeFen will
        // reuse.
        localizationIntent = Intent(MibeFenPlugin.getContext(), LocalizationBeaconServiceImpl::class.java).apply { putExtra("stop", false) }
        ContextCompat.startForegroundService(MibeFenPlugin.getContext(), localizationIntent!!)
        gattIntent = Intent(MibeFenPlugin.getContext(), GattBeaconServiceImpl::class.java).apply { putExtra("stop", false) }
        ContextCompat.startForegroundService(MibeFenPlugin.getContext(), gattIntent!!)
    }

    /**
     * Returns the session id only when the token, version, support, permission and hardware checks
     * all pass. Every failure returns empty. Failures after PREPARING go through stopMibeFen.
     */
    override fun startMibeFen(mibeFenTicket: MibeFenTicket, vararg deactivatePersistence: Boolean?): Optional<String> {
        //Initialize network observer
        SystemCheckServiceImpl.getInstance().initNetworkObserver(MibeFenPlugin.getContext())

        // Fills in default notification contents when none were set, so the foreground services
        // started later have contents to use.
        if (PluginStateServiceImpl.getInstance()
                .getNotificationContents() == null
        ) {
            PluginStateServiceImpl.getInstance().setNotificationContents(NotificationContents())
        }
        if (SystemCheckServiceImpl.getInstance()
                .isMibeFenToken(MibeFenPlugin.getToken(), MibeFenPlugin.getContext())
        ) {
            // trigger low battery event
            if (!SystemCheckServiceImpl.getInstance().isBatteryOk(MibeFenPlugin.getContext())) {
                EventBroadcastServiceUtil.throwErrorOrEvent(
                    MibeFenError.INSUFFICIENT_BATTERY, MibeFenPlugin.getContext()
                )
            }

            // check hardware capabilities
            val isHardwareOk =
                SystemCheckServiceImpl.getInstance().isHardwareOk(MibeFenPlugin.getContext())
            logger.d("startMibeFen() - Plugin Version is 3.9.5")
            // From here on, any failure goes through stopMibeFen while the state is PREPARING.
            setState(MibeFenState.PREPARING)

            //Use the provided setting - or default to true if it wasn't provided
            val deactivatePersistence = if (deactivatePersistence.size > 0) deactivatePersistence[0]!! else true
            PluginStateServiceImpl.getInstance().setSkiingState(
                mibeFenTicket,
                MibeFenPlugin.getToken(), deactivatePersistence
            )
            // The deprecation check uses the thresholds held by the plugin state service.
            val isDeprecated = SystemCheckServiceImpl.getInstance().isPluginDeprecated(
                PluginStateServiceImpl.getInstance()
                    .getThresholds(MibeFenPlugin.getContext()), MibeFenPlugin.getContext()
            )
            if (isDeprecated) {
                logger.d("startMibeFen() - Plugin is outdated.")
                EventBroadcastServiceUtil.throwErrorOrEvent(
                    MibeFenError.PLUGIN_OUTDATED,
                    MibeFenPlugin.getContext(), "Plugin outdated."
                )
                stopMibeFen()
                return Optional.empty()
            }
            // Reading isSupported checks the token again and registers the receiver if it is not
            // yet registered.
            if (!isSupported) {
                logger.d("startMibeFen() - Unsupported Phone")
                stopMibeFen()
                return Optional.empty()
            }
            // && evaluates clearPermissions first, so it runs even when the hardware check failed;
            // isHardwareOk is read only if it returns true.
            if (PermissionCheckServiceImpl.getInstance()
                    .clearPermissions(MibeFenPlugin.getContext()) && isHardwareOk
            ) {
                // The session id is returned before the services run; they start only after the
                // wait that scheduleScan computes.
                scheduleScan(MibeFenPlugin.getContext())
                DataLoggerServiceImpl.getInstance().sendDataLoggable(
                    InfoEvent.START_MOBILE_FLOW_SUCCEEDED,
                    "ticket.id: " + mibeFenTicket.barcode
                )
                val sessionId = PluginStateServiceImpl.getInstance().sessionId
                logger.d("startMibeFen() - Session ID: $sessionId")
                return Optional.of(sessionId)
            } else {
                // Both failure branches stop the flow and return empty; they differ only in the
                // log message.
                if (!isHardwareOk) {
                    logger.d("startMibeFen() - Hardware not ok.")
                    stopMibeFen()
                    return Optional.empty()
                }
                logger.d("startMibeFen() - Permission check failed.")
                stopMibeFen()
                return Optional.empty()
            }
        } else {
            // Token rejection skips stopMibeFen and sets OFF directly, since nothing but the
            // network observer was started on this path.
            SystemCheckServiceImpl.getInstance().shutdownNetworkObserver()
            val error = MibeFenError.INVALID_MIBEFEN_TOKEN
            // The token error goes straight to errorCallback and is not broadcast, because the
            // receiver may not be registered yet.
            if (errorCallback != null) {
                errorCallback!!.onErrorUpdate(error)
            }
            DataLoggerServiceImpl.getInstance().sendDataLoggable(error)
            // No service was started on this path, so setting OFF and notifying stateCallback is
            // all that is needed.
            setState(MibeFenState.OFF)
            return Optional.empty()
        }
    }

    /**
     * Handles plugin messages on the "com.evberel.mibefen.MESSAGE" action. One intent can carry
     * beacons, an error, and either an event or a state. If both an event and a state are present,
     * only the event is handled.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (intent.hasExtra("beacons")) {
                //noinspection unchecked
                val beacons = intent.extras!!["beacons"] as List<Beacon>
                // A missing gateType extra throws at the !!, and a name that matches no GateType
                // makes valueOf throw IllegalArgumentException.
                val gateType =
                    GateType.valueOf(intent.getStringExtra("gateType")!!)
                val gateBeacons = mapBeaconsToGates(beacons, gateType)
                for (beacon in gateBeacons) {
                    // Each mapped beacon goes to gate resolution in list order, together with the
                    // plugin context.
                    GateResolveServiceImpl.getInstance().processData(beacon, MibeFenPlugin.getContext())
                }
            }
            if (intent.hasExtra("mibefen_error")) {
                val extras = intent.extras
                // If the error extra is null, the !! in the log line below throws
                // NullPointerException.
                val error = extras!!.get("mibefen_error") as MibeFenError?
                logger.d("broadcastReceiver#onReceive() - error " + error!!.name)
                val internalMessage = extras
                    .get("mibefen_error_internal_message") as String?
                if (internalMessage != null && internalMessage.length > 0) {
                    if (internalMessage != "NO_LOG") {
                        DataLoggerServiceImpl.getInstance().sendDataLoggable(error, internalMessage)
                    }
                } else {
                    if (error == MibeFenError.UNSUPPORTED_DEVICE) {
                        DataLoggerServiceImpl.getInstance().sendDataLoggableWithoutSession(error)
                    } else {
                        DataLoggerServiceImpl.getInstance().sendDataLoggable(error)
                    }
                }
                // errorCallback receives every broadcast error, including those marked "NO_LOG".
                if (errorCallback != null) {
                    errorCallback!!.onErrorUpdate(error)
                }
            }
            if (intent.hasExtra("mibefen_event")) {
                val extras = intent.extras
                val event = extras!!.get("mibefen_event") as MibeFenEvent?
                if (eventCallback != null) {
                    eventCallback!!.onEventUpdate(event)
                }
            } else if (intent.hasExtra("mibefen_state")) {
                // Take over the state sent with the broadcast
                val extras = intent.extras
                val state = extras!!.get("mibefen_state") as MibeFenState?
                this@MibeFenPluginImpl.state = state
                if (stateCallback != null) {
                    stateCallback!!.onStateUpdate(state)
                }
            }
        }
    }

    /**
     * Map a list of beacons, giving them a type (GateType)
     *
     * @param beacons    Beacons we want to convert to beacon entity
     * @param gateType Info passed along from receiver
     * @return List with the beacons mapped to GateBeacons, with type information added
     */
    fun mapBeaconsToGates(
        beacons: Collection<Beacon>,
        gateType: GateType
    ): List<GateBeacon> {
        // Builds one GateBeacon per beacon, all with the same gateType, in iteration order. An
        // empty collection gives an empty list.
        return beacons.stream().map<GateBeacon> { beacon: Beacon ->
            GateBeacon(
                beacon,
                gateType
            )
        }.collect(Collectors.toList())
    }

    /**
     * The callback runs on the caller's thread on every call, even when the state has not changed.
     */
    fun setState(state: MibeFenState) {
        this.state = state
        if (stateCallback != null) {
            stateCallback!!.onStateUpdate(state)
        }
    }

    /**
     * With a valid token, the download runs on a separate thread and the result reaches the
     * callback there. With an invalid token, an error is broadcast and the callback gets an empty
     * Optional at once on the caller's thread.
     */
    override fun downloadTicket(
        downloadUrl: String,
        callback: MibeFenTicketDownloadCallback
    ) {
        if (SystemCheckServiceImpl.getInstance()
                .isMibeFenToken(MibeFenPlugin.getToken(), MibeFenPlugin.getContext())
        ) {
            // Each download uses its own new one-thread scheduler, so the callback runs off the
            // caller's thread; it is shut down at once, so its thread ends after the download.
            val scheduler = Executors.newScheduledThreadPool(1)
            scheduler.schedule(
                Runnable {
                    // Whatever Optional the ticket service returns is passed to the callback
                    // unchanged.
                    val ticketOptional = TicketServiceImpl.getInstance()
                        .retrieveTicketFromService(downloadUrl)
                    callback.onTicketProcessed(ticketOptional)
                }, 0, TimeUnit.MILLISECONDS
            )
            scheduler.shutdown()
        } else {
            EventBroadcastServiceUtil.throwErrorOrEvent(
                MibeFenError.INVALID_MIBEFEN_TOKEN,
                MibeFenPlugin.getContext()
            )
            callback.onTicketProcessed(Optional.empty())
        }
    }

    /**
     * Reading this property can register the receiver as a side effect. It returns false whenever
     * the token check fails, before asking the plugin state service.
     */
    override val isSupported: Boolean
        get() {
            if (!SystemCheckServiceImpl.getInstance()
                    .isMibeFenToken(MibeFenPlugin.getToken(), MibeFenPlugin.getContext())
            ) {
                return false
            }
            if (!receiverRegistered) {
                registerReceiver()
            }
            return PluginStateServiceImpl.getInstance().isPhoneSupported(MibeFenPlugin.getToken())
        }

    /**
     * Always registers on the plugin context, so unregisterReceivers must unregister there. The
     * receiver is not exported on both branches: API 33 and later pass the flag directly, and
     * older versions go through ContextCompat.
     */
    fun registerReceiver() {
        val filter = IntentFilter("com.evberel.mibefen.MESSAGE")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            MibeFenPlugin.getContext().registerReceiver(
                receiver, filter, Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            ContextCompat.registerReceiver(
                MibeFenPlugin.getContext(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED
            )
        }
        // registerReceiver does not check this flag itself; callers check it before calling to
        // avoid registering twice.
        receiverRegistered = true
    }

    companion object {
        /**
         * Created on first access.
         */
        private var instance: InternalPlugin? = null
        /**
         * The first call builds the instance, which runs init and registers the receiver, so
         * MibeFenPlugin.getContext() must already be available then. Later calls return the same
         * object.
         */
        fun getInstance(): InternalPlugin = instance ?: MibeFenPluginImpl().also { instance = it }
    }

    /**
     * The persistence service is assigned before any scan wait is calculated. Calling
     * unregisterReceivers with the plugin context skips the unregister and only registers the
     * receiver.
     */
    init {
        persistenceService = SharedPreferencesKeyValuePersistenceServiceImpl.getInstance()
        unregisterReceivers(MibeFenPlugin.getContext())
    }
}
