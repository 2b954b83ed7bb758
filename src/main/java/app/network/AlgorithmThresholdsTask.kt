/*
 * Fetches initialisation parameters from the server on a background thread and returns them as the
 * task's result. When the request cannot be used, the result falls back to parameters read from
 * local storage. doInBackground builds a GET query from the device and from IDs held by the plugin
 * state singleton, and sends it with a bearer token. The response code then decides between
 * parsing the body, a stored fallback, or marking the phone unsupported. readStream turns the body
 * into the string that Gson parses into InitParameterDto.
 */
package app.network

import android.os.AsyncTask
import android.os.Build
import app.log.Logger
import com.google.gson.Gson
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.enums.OsType
import com.evberel.mibefen_plugin.`object`.dto.parameter.InitParameterDto
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl
import com.evberel.mibefen_plugin.service.impl.PersistenceServiceImpl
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
 * Task for initializing the mibeFen process.
 */
class AlgorithmThresholdsTask : AsyncTask<String, Any, Any>() {
    private val logger = Logger.create("AlgorithmThresholdsTask")

    override fun doInBackground(vararg strings: String): Any? {
        // Company IDs are joined with commas and sent without URL encoding; for example, IDs 3 and
        // 7 give "company_ids=3,7".
        val companyIDs = PluginStateServiceImpl.getInstance().getCurrentTicketCIDs().joinToString(",")
        var result: Any? = null
        var connection: HttpsURLConnection? = null
        try {
            val phoneModel = Build.MODEL
            // Only model and manufacturer are URL-encoded, as they can contain spaces; the version
            // is fixed in the query.
            val url = URL(PluginStateServiceImpl.getInstance().mfBaseUrl + "/data/v2/init?version=" +
                    "3.9.5" + "&os_type=" + OsType.ANDROID.name + "&model=" + URLEncoder.encode(phoneModel, StandardCharsets.UTF_8.name()) +
                    "&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, StandardCharsets.UTF_8.name()) + "&company_ids=" + companyIDs + "&session_id=" + PluginStateServiceImpl.getInstance().sessionId +
                    "&application_uuid=" + PluginStateServiceImpl.getInstance().getPluginIdentifier() + "&ticket_id=" + PluginStateServiceImpl.getInstance().getCurrentTicketId())
            connection = url.openConnection() as HttpsURLConnection
            // Sets only a 10-second connect timeout; the read timeout is left at its default.
            connection.setConnectTimeout(10000)
            connection.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken())
            connection.connect()
            // Codes other than 400 and 500 reach the else branch, where getInputStream throws
            // IOException for error statuses, so those also end in the stored fallback.
            when (connection.getResponseCode()) {
                400 -> {
                    // A 400 marks the phone as unsupported in plugin state before loading the
                    // stored parameters.
                    PluginStateServiceImpl.getInstance().setIsPhoneNotSupported()
                    result = PersistenceServiceImpl.getInstance().getFromStorage()
                    result.phoneDetails.phoneIsKnown = true
                }
                500 -> {
                    logger.log("doInBackground() - Internal Server Error.")
                    DataLoggerServiceImpl.getInstance().sendDataLoggingError("Status: 500 Internal Server Error. \n | Fetching Thresholds"
                            + "\n | Phone: " + Build.MANUFACTURER + " " + phoneModel)
                    // This reads the same storage as getFromStorage(), using Kotlin property
                    // syntax.
                    result = PersistenceServiceImpl.getInstance().fromStorage
                }
                else -> {
                    val inputStream: InputStream = connection.getInputStream()
                    val responseString = readStream(inputStream)
                    result = Gson().fromJson(responseString, InitParameterDto::class.java)
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught here, so a Gson parse failure in the else branch leaves
            // this method uncaught.
            logger.log("doInBackground() - Http request failed.", e)
            result = PersistenceServiceImpl.getInstance().getFromStorage()
        } finally {
            // Runs on every path; the safe call covers a failure before the connection was opened.
            connection?.disconnect()
        }
        return result
    }

    /**
     * Reads one UTF-8 character at a time until -1; use closes the reader and stream. Any
     * exception returns the string form of a default InitParameterDto.
     */
    private fun readStream(inputStream: InputStream): String {
        val sb = StringBuilder()
        try {
            BufferedReader(InputStreamReader(inputStream, Charset.forName(StandardCharsets.UTF_8.name()))).use { reader ->
                var currentChar: Int
                while ((reader.read().also { currentChar = it }) != -1) {
                    sb.append(currentChar.toChar())
                }
                return sb.toString()
            }
        } catch (exception: Exception) {
            return InitParameterDto().toString()
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onPreExecute() {
        super.onPreExecute()
    }
}
