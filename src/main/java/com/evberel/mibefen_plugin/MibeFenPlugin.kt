/*
 * A process-wide entry point that stores the caller's context and access token once and forwards
 * every other call to a single engine instance from MibeFenPluginImpl. Some calls also go through
 * the shared singleton services for plugin state, system checks, tickets and event broadcasting.
 * The state service holds the notification contents, the plugin identifier and the current ticket.
 * init must run first: each public method checks initData or internalPlugin and otherwise throws
 * IllegalStateException through createDefaultError. Listeners are stored on the engine itself, so
 * registering again replaces the earlier set.
 */
package com.evberel.mibefen_plugin

import android.content.Context
import app.beacon.MibeFenInitData
import app.log.Logger
import com.evberel.mibefen_plugin.callback.ErrorUpdateCallback
import com.evberel.mibefen_plugin.callback.EventUpdateCallback
import com.evberel.mibefen_plugin.callback.MibeFenTicketDownloadCallback
import com.evberel.mibefen_plugin.callback.StateUpdateCallback
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.enums.MibeFenState
import com.evberel.mibefen_plugin.`object`.MibeFenTicket
import com.evberel.mibefen_plugin.`object`.NotificationContents
import com.evberel.mibefen_plugin.service.impl.EventBroadcastServiceUtil
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl
import com.evberel.mibefen_plugin.service.impl.TicketServiceImpl
import java.util.Optional
import kotlin.jvm.JvmStatic
import mibefen.InternalPlugin
import mibefen.MibeFenPluginImpl

object MibeFenPlugin {
    private const val TAG = "MibeFenPlugin"
    private val logger = Logger("MFPlugin $TAG")

    /**
     * Both fields stay null until init sets them together, and no method here clears them, so the
     * first successful init lasts for the life of the process.
     */
    private var initData: MibeFenInitData? = null
    private var internalPlugin: InternalPlugin? = null

    @JvmStatic
    fun init(context: Context, accessToken: String) {
        logger.log("init()")
        // A second init is only logged, so a later call with a different token or context has no
        // effect.
        if (initData == null) {
            initData = MibeFenInitData(context, accessToken)
                internalPlugin = MibeFenPluginImpl.getInstance()
        } else {
            logger.log("init() - MibeFenPlugin is already initialized")
        }
    }

    @JvmStatic
    fun registerListeners(
        errorCallback: ErrorUpdateCallback,
        eventCallback: EventUpdateCallback,
        stateChangeCallback: StateUpdateCallback,
    ) {
        // Casts to MibeFenPluginImpl because the callback properties are not part of
        // InternalPlugin; a different implementation would throw ClassCastException here.
        internalPlugin?.run {
            with(this as MibeFenPluginImpl) {
                this.errorCallback = errorCallback
                this.eventCallback = eventCallback
                this.stateCallback = stateChangeCallback
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun removeListeners() {
        // Clearing the callbacks only stops delivery to the caller and does not stop a running
        // session.
        internalPlugin?.run {
            with(this as MibeFenPluginImpl) {
                errorCallback = null
                eventCallback = null
                stateCallback = null
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun startMibeFen(
        ticket: MibeFenTicket,
        notificationContents: NotificationContents,
        detectSplit: Boolean = false
    ): Optional<String> {
        return internalPlugin?.run {
            // The contents are put on the shared state service before the engine starts; the
            // overload without them leaves whatever an earlier call stored there.
            PluginStateServiceImpl.getInstance().notificationContents = notificationContents
            startMibeFen(ticket, detectSplit)
        } ?: createDefaultError()
    }

    @JvmStatic
    fun stopMibeFen() {
        internalPlugin?.run {
            stopMibeFen()
        } ?: createDefaultError()
    }

    @JvmStatic
    fun downloadTicket(
        downloadUrl: String,
    ): Optional<MibeFenTicket> {
        // The token is checked before any network request; an invalid token reports
        // INVALID_MIBEFEN_TOKEN and yields an empty Optional rather than throwing.
        return internalPlugin?.run {
            if (SystemCheckServiceImpl.getInstance()
                    .isMibeFenToken(getToken(), getContext())
            ) {
                TicketServiceImpl.getInstance().retrieveTicketFromService(downloadUrl)
            } else {
                // On a bad token the error goes out through the registered error callback path and
                // the caller gets no ticket.
                EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.INVALID_MIBEFEN_TOKEN, getContext())
                Optional.empty()
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun downloadTicket(
        downloadUrl: String,
        callback: MibeFenTicketDownloadCallback?,
    ) {
        // Callback variant of downloadTicket; the engine checks the token before it downloads.
        internalPlugin?.run {
            // A null callback becomes an empty one, so the engine always receives a non-null
            // callback.
            downloadTicket(downloadUrl, callback ?: MibeFenTicketDownloadCallback { })
        } ?: createDefaultError()
    }

    @JvmStatic
    fun startMibeFen(ticket: MibeFenTicket, detectSplit: Boolean = false): Optional<String> {
        return internalPlugin?.run {
            startMibeFen(ticket, detectSplit)
        } ?: createDefaultError()
    }

    @JvmStatic
    fun isPhoneSupported(): Boolean {
        return internalPlugin?.run {
            // Because the run block yields a value, the elvis branch runs only when internalPlugin
            // is null.
            isSupported
        } ?: createDefaultError()
    }

    @JvmStatic
    fun getPluginUUID(): String {
        return internalPlugin?.run {
            // Reads the identifier from the state service; the engine reference only serves as the
            // init check.
            PluginStateServiceImpl.getInstance().pluginIdentifier
        } ?: createDefaultError()
    }

    @JvmStatic
    fun getMibeFenState(): MibeFenState {
        return internalPlugin?.run {
            with(this as MibeFenPluginImpl) {
                // The cast ties this read to MibeFenPluginImpl in the same way as
                // registerListeners.
                state
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun getToken(): String {
        // Guards on initData rather than internalPlugin; init sets both at once, so either check
        // rejects calls made before init.
        return initData?.run { accessToken } ?: createDefaultError()
    }

    @JvmStatic
    fun getContext(): Context {
        return initData?.run { applicationContext } ?: createDefaultError()
    }

    @JvmStatic
    fun getActivatedTicket(): Optional<MibeFenTicket> {
        return internalPlugin?.run {
            // Returns an empty Optional when no ticket is active, otherwise the ticket held by the
            // state service.
            if (PluginStateServiceImpl.getInstance().currentTicket == null) {
                Optional.empty()
            } else {
                Optional.of(PluginStateServiceImpl.getInstance().currentTicket)
            }
        } ?: createDefaultError()
    }

    @JvmStatic
    fun getPluginVersion(): String {
        // The constant string is still gated on init, so this call throws before init as well.
        return internalPlugin?.run {
            "3.9.5"
        } ?: createDefaultError()
    }

    /**
     * Returning Nothing lets this call end any elvis chain whatever its type; error throws
     * IllegalStateException with the message below.
     */
    private fun createDefaultError(): Nothing {
        error("Please call MibeFenPlugin.init(context) before using the library.")
    }
}
