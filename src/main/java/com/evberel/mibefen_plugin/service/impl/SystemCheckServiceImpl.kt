/*
 * Runs the plugin's start-up checks on Bluetooth hardware, battery level, plugin deprecation date
 * and the integrator's token, and watches network connectivity. A token is accepted only if its
 * header parses as JSON and its decoded payload names Android, is unexpired and matches the app
 * package. The payload's environment then sets the base URL in PluginStateServiceImpl, and an
 * online validity call decides the result. The offline flag is shared: the network observer
 * refreshes it every 500 ms, and a failed online token check sets it to true. Failures are
 * reported through EventBroadcastServiceUtil and the log rather than thrown.
 */
package com.evberel.mibefen_plugin.service.impl

import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BleNotAvailableException
import org.json.simple.JSONObject
import org.json.simple.parser.JSONParser
import org.json.simple.parser.ParseException
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.enums.MibeFenError
import com.evberel.mibefen_plugin.`object`.dto.parameter.InitParameterDto
import com.evberel.mibefen_plugin.service.SystemCheckService
import java.io.UnsupportedEncodingException
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import app.log.Logger
import app.network.TokenValidityTask

open class SystemCheckServiceImpl : SystemCheckService {

    companion object {
        private const val TAG = "SystemCheckServiceImpl"

        private var instance: SystemCheckService? = null

        @JvmStatic
        fun getInstance(): SystemCheckService {
            // Creates the shared instance on the first call and returns that same instance on
            // every later call.
            if (instance == null) {
                instance = SystemCheckServiceImpl()
            }
            return instance!!
        }
    }

    private var networkObserver: ScheduledExecutorService? = null
    private var offline = false
    private val logger = Logger.getLogger(TAG)

    override fun isHardwareOk(context: Context): Boolean {
        try {
            // A BleNotAvailableException is a RuntimeException, so it is caught below and reported
            // as BLE_NOT_AVAILABLE. Any other RuntimeException is only logged. Both cases return
            // false.
            val beaconManager = BeaconManager.getInstanceForApplication(context)

            //@ Check if bluetooth is turned on
            if (!beaconManager.checkAvailability()) {
                val message = "Bluetooth state is off"
                logger.e( "isHardwareOk() - BT is off")

                EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.BLUETOOTH_NOT_ACTIVE, context, message)
                return false

            } else {
                val bleManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val bleAdapter = bleManager.adapter

                // The outcome is stored as the plugin's choice of whether to send tickets over
                // BLE. The method returns true after either branch.
                if (!bleAdapter.isEnabled || bleAdapter.isMultipleAdvertisementSupported) {
                    PluginStateServiceImpl.getInstance().setUseBleForTicketSending(true)
                    logger.d( "isHardwareOk() - BLE peripheral mode is on")
                } else {
                    PluginStateServiceImpl.getInstance().setUseBleForTicketSending(false)
                    logger.d( "isHardwareOk() - BLE peripheral mode is off")
                }
            }

            return true

        } catch (e: RuntimeException) {
            logger.e( "isHardwareOk() - Exception in Hardwarecheckservice $e")
            if (e is BleNotAvailableException) {
                val message = "No BLE hardware"
                EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.BLE_NOT_AVAILABLE, context, message)
            }
        }
        return false
    }

    override fun isMibeFenToken(token: String, context: Context): Boolean {
        try {
            // Throws ParseException when the first segment does not decode to JSON. That exception
            // is caught below, and the method returns false.
            tryCheckTokenHeader(token)
            val decodedToken = decodeToken(token)
            var tokenOk = true

            // An empty or too short decoding rejects the token without any parsing.
            if (decodedToken.isNotEmpty() && decodedToken.length > 15) {
                val parser = JSONParser()
                // The payload is parsed from index 15 on, after the decoded header
                val obj = (parser.parse(decodedToken.substring(15)) as JSONObject)
                // containsValue matches "ANDROID" stored under any key, not under one named field.
                if (!obj.containsValue("ANDROID")) {
                    logger.e( "isMibeFenToken() - Wrong operating system.")
                    tokenOk = false
                }

                // exp is compared in epoch seconds, so an exp equal to the current second already
                // counts as expired. A token without exp passes this check.
                if (obj.containsKey("exp") && (obj["exp"] as Long) <= System.currentTimeMillis() / 1000) {
                    logger.e( "isMibeFenToken() - Token expired.")
                    tokenOk = false
                }

                // A missing package field reads as null, which never equals the package name, so
                // such a token is rejected.
                if (obj["package"] != context.packageName) {
                    logger.e( "isMibeFenToken() - Wrong integrator application. Package was ${context.packageName}, expected ${obj["package"]}")
                    tokenOk = false
                }

                // The environment is applied only when all local checks passed. The online check
                // then decides the final result.
                if (tokenOk) {
                    setEnvironment(obj["env"]!!.toString())
                    tokenOk = checkTokenValidityOnline(token)
                }
            } else {
                tokenOk = false
            }

            return tokenOk
        } catch (e: ParseException) {
            logger.e( "isMibeFenToken() - Token unable to parse.", e)
        } catch (e: ExecutionException) {
            logger.e( "isMibeFenToken() - Token unable to parse.", e)
        } catch (e: InterruptedException) {
            logger.e( "isMibeFenToken() - Token unable to parse.", e)
        } catch (e: UnsupportedEncodingException) {
            logger.e( "isMibeFenToken() - Token unable to parse.", e)
        }

        return false
    }

    private fun checkTokenValidityOnline(token: String): Boolean {
        val okay: Boolean

        try {
            // Blocks the calling thread until the task's result is available.
            okay = TokenValidityTask(token).execute().get()
        } catch (e: ExecutionException) {
            setIsOffline(true)
            return true
        }

        return okay
    }

    /**
     * Decodes with the URL-safe Base64 alphabet, where '-' and '_' replace '+' and '/', and reads
     * the bytes back as UTF-8.
     */
    private fun decodeBase64(text: String): String {
        val textAsByte = text.toByteArray(charset("UTF-8"))
        return String(Base64.getUrlDecoder().decode(textAsByte), charset("UTF-8"))
    }

    /**
     * Decodes the first two dot-separated parts of the token.
     */
    private fun decodeToken(token : String) : String {
        var counter = 0
        val decodedToken = StringBuilder()
        // Splits on a literal dot. For "a.b.c" only a and b are decoded and concatenated, and the
        // third part is ignored.
        val tokenParts : List<String> = token.split("[.]".toRegex())

        try {
            tokenParts.forEach { element ->
                if (counter < 2) {
                    counter++
                    decodedToken.append(decodeBase64(element))
                }
            }
        } catch (e: UnsupportedEncodingException) {
            logger.e( "decodeToken() - Unknown Token format.", e)
        }

        return decodedToken.toString()
    }

    private fun setEnvironment(token: String) {
        // Maps the env value to a base URL. "QA" and "SAND" share one URL, and any other value,
        // including lowercase forms, falls to the else URL.
        PluginStateServiceImpl.getInstance().mfBaseUrl =
                when (token) {
                    "QA", "SAND" -> "https://sandbox.platform.example/mibefen"
                    "INT" -> "https://int.dev.platform.example/trunk/mibefen"
                    "PROD" -> "https://service.webhost.platform.example/mibefen"
                    else -> "https://int.dev.platform.example/test/mibefen"
                }

        return
    }

    private fun tryCheckTokenHeader(token: String) {
        val stringBuilder = StringBuilder()
        // The header is the text before the first dot. Only whether it parses matters, because the
        // parsed result is discarded.
        stringBuilder.append(decodeBase64(token.substring(0, token.indexOf("."))))

        val parser = JSONParser()
        parser.parse(stringBuilder.toString())
    }

    override fun initNetworkObserver(context: Context) {
        // Each call creates a new single-thread executor, and shutdownNetworkObserver stops it.
        networkObserver = Executors.newSingleThreadScheduledExecutor()

        /**
         * This observer changes the Thresholds after a network change.
         */
        networkObserver!!.scheduleAtFixedRate({
            // The check itself runs on the main thread. The scheduler thread only posts it,
            // starting immediately and repeating every 500 ms.
            Handler(Looper.getMainLooper()).post {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                val activeNetwork = cm?.activeNetworkInfo
                // A null ConnectivityManager or no active network both count as offline.
                val isOffline = activeNetwork == null || !activeNetwork.isConnected

                // Thresholds are reset only on the transition from offline to online. Staying
                // online, or going offline, changes only the flag.
                if (offline && !isOffline) {
                    offline = false
                    PluginStateServiceImpl.getInstance().setAlgorithmThresholds()
                }

                offline = isOffline
            }
        }, 0, 500, TimeUnit.MILLISECONDS)
    }

    override fun isBatteryOk(context: Context): Boolean {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        // The comparison is strictly greater: 30 percent fails and 31 passes.
        return batLevel > 30
    }

    override fun isOffline(): Boolean {
        return this.offline
    }

    override fun isPluginDeprecated(initParameters: InitParameterDto, context: Context): Boolean {
        var isOutdated = false

        // Warns when the deprecation date is today or within the next 27 days. A date 10 days
        // ahead warns and the method returns false, while a date 28 days ahead does not warn.
        if (initParameters.deprecationDateAsDate != null && !initParameters.deprecationDateAsDate!!.isBefore(
                LocalDate.now()
            ) && initParameters.deprecationDateAsDate!!.isBefore(LocalDate.now().plusDays(28))
        ) {
            val message = "Plugin outdated soon."
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.PLUGIN_OUTDATED_SOON, context, message)
            DataLoggerServiceImpl.getInstance().sendDataLoggable(
                MibeFenError.PLUGIN_OUTDATED_SOON,
                "Plugin for " + MibeFenPlugin.getContext().packageName + " is outdated soon."
            )
        }

        // Only a date strictly before today marks the plugin outdated. A date equal to today
        // triggers the warning above but returns false.
        if (initParameters.deprecationDateAsDate != null && initParameters.deprecationDateAsDate!!.isBefore(
                LocalDate.now()
            )
        ) {
            isOutdated = true
        }

        return isOutdated
    }

    override fun setIsOffline(offline : Boolean) {
        this.offline = offline
    }

    override fun shutdownNetworkObserver() {
        // Does nothing when initNetworkObserver was never called. Otherwise no further checks are
        // scheduled after the shutdown.
        networkObserver?.shutdown()
    }
}
