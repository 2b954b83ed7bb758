/*
 * Fetches the current log level name from the server on a background thread and returns it as the
 * task's result. doInBackground builds a GET query from the device, plugin identifier, algorithm
 * version, ticket ID and company IDs, and sends it with a bearer token. On a 200 response, it
 * reads the logLevel field from the JSON body. Any other status, or an IOException, yields "INFO".
 */
package app.network

import android.os.AsyncTask
import android.os.Build
import app.log.Logger
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.enums.OsType
import com.evberel.mibefen_plugin.service.PluginStateService
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

/**
 * Task for fetching the actual log level.
 *
 */
class LogLevelTask : AsyncTask<String, Any, Any>() {
    /**
     * This is the same singleton the method also reaches directly through
     * PluginStateServiceImpl.getInstance().
     */
    val pluginStateService: PluginStateService = PluginStateServiceImpl.getInstance()
    val logger = Logger.create("LogLevelTask")
    override fun doInBackground(vararg strings: String): Any? {
        val companyIDs = PluginStateServiceImpl.getInstance().getCurrentTicketCIDs().joinToString(",")
        try {
            // Thresholds must already hold an algorithmParameter; otherwise the !! throws a
            // NullPointerException, which the IOException catch does not handle.
            val url = URL(PluginStateServiceImpl.getInstance().mfBaseUrl + "/data/v2/loglevel?os_type=" + OsType.ANDROID.name +
                    "&model=" + URLEncoder.encode(Build.MODEL, StandardCharsets.UTF_8.name()) + "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, StandardCharsets.UTF_8.name()) + "&application_uuid=" + pluginStateService.getPluginIdentifier() +
                    "&version=" + pluginStateService.getThresholds().algorithmParameter!!.version + "&ticket_id=" + pluginStateService.getCurrentTicketId() +
                    "&company_ids=" + companyIDs)
            val connection: HttpsURLConnection = url.openConnection() as HttpsURLConnection
            connection.setConnectTimeout(10000)
            connection.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken())
            connection.connect()

            // Only status 200 is parsed; every other status is logged and falls through to the
            // default.
            if (connection.getResponseCode() == 200) {
                val inputStream: InputStream = connection.getInputStream()
                val responseString = readStream(inputStream)
                // For a body of {"logLevel":"DEBUG"}, this returns "DEBUG".
                return Gson().fromJson(responseString, JsonObject::class.java).get("logLevel").asString
            } else {
                logger.log("doInBackground() - Error code is: " + connection.getResponseCode())
            }
        } catch (e: IOException) {
            logger.log("doInBackground() - Http call failed", e)
        }
        // This is reached on any non-200 status and on any IOException.
        return "INFO"
    }

    /**
     * Unlike the copy in AlgorithmThresholdsTask, there is no catch here, so read errors propagate
     * to doInBackground's IOException handler.
     */
    private fun readStream(inputStream: InputStream): String {
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name()))).use { reader ->
            var currentChar: Int
            while ((reader.read().also { currentChar = it }) != -1) {
                sb.append(currentChar.toChar())
            }
            return sb.toString()
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onPreExecute() {
        super.onPreExecute()
    }
}
