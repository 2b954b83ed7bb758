/*
 * Posts buffered trace logs and at most one error record to the server on a background thread.
 * sendLogs validates each payload, serialises it with Gson and passes it to makeHttpCall.
 * makeHttpCall POSTs the JSON with a bearer token to either the trace endpoint or the error
 * endpoint. Invalid payloads and rejected trace posts go to DataLoggerServiceImpl through
 * reportError instead. The connection field is shared between calls: each HTTP call closes the
 * previous connection, and onPostExecute closes the last one.
 */
package app.network

import android.os.AsyncTask
import app.log.Logger
import app.log.ThrowableFormatter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.`object`.dto.logging.ErrorDto
import com.evberel.mibefen_plugin.`object`.dto.logging.LogDto
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl
import com.evberel.mibefen_plugin.util.JsonTicketSerializer
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.nio.charset.StandardCharsets
import javax.net.ssl.HttpsURLConnection

/**
 * Task for logging errors and the ticket traces.
 *
 */
internal class DataLogTask(private val logDtos: List<LogDto?>?, private val errorDto: ErrorDto?) :
    AsyncTask<String?, Any?, Any?>() {
    private val logger = Logger.create("DataLogTask")
    /**
     * Holds whichever connection makeHttpCall opened most recently; it is null if no request was
     * made.
     */
    private var connection: HttpsURLConnection? = null
    /**
     * Traces are sent before the error, and the task's result is always null.
     */
    override fun doInBackground(vararg params: String?): Any? {
        sendLogs()
        return null
    }

    /**
     * Posts the payload either to the trace collection or to the error endpoint.
     *
     * @param isTrace true to post traces, false to post an error
     * @param payload json to post
     */
    private fun makeHttpCall(isTrace: Boolean, payload: String?) {
        try {
            val url: URL = if (isTrace) {
                URL(PluginStateServiceImpl.getInstance().getMfBaseUrl().toString() + "/log/v2/collectarray/")
            } else {
                URL(PluginStateServiceImpl.getInstance().getMfBaseUrl().toString() + "/log/v2/errors/")
            }

            // Closes a connection left open by an earlier call in this same task before replacing
            // the field.
            connection?.disconnect()
            connection = url.openConnection() as HttpsURLConnection
            // The connect timeout is 2 seconds, shorter than the 10 seconds used by the fetch
            // tasks.
            connection!!.setConnectTimeout(2000)
            connection!!.setRequestProperty("Content-Type", "application/json")
            connection!!.setRequestProperty("Authorization", "Bearer " + MibeFenPlugin.getToken())
            connection!!.setRequestMethod("POST")
            // Setting doOutput is required before a request body can be written.
            connection!!.setDoOutput(true)
            try {
                // The payload is written as UTF-8 bytes. If the write fails, it is only logged and
                // the response code is still read.
                connection!!.getOutputStream().use { os ->
                    val input: ByteArray = payload!!.toByteArray(StandardCharsets.UTF_8)
                    os.write(input, 0, input.size)
                }
            } catch (e: IOException) {
                logger.log("makeHttpCall() - Exception: " + ThrowableFormatter.format(e))
            }
            // Only exactly 200 counts as success, so a 201 or 204 would also be logged as an
            // error.
            if (connection!!.getResponseCode() != 200) {
                logger.log("makeHttpCall() - Error while logging - response code was " + connection!!.getResponseCode())
                logger.log("makeHttpCall() - Error while logging - payload was $payload")
                logger.log("makeHttpCall() - Error while logging - URL was $url")
                // Only the first line of the error body is read, and only failed trace posts are
                // forwarded to reportError; failed error posts are only logged.
                BufferedReader(InputStreamReader(connection!!.getErrorStream())).use { br ->
                    if (isTrace) reportError(
                        connection!!.getResponseCode(),
                        br.readLine(),
                        payload
                    )
                }
            }
        } catch (e: Exception) {
            // The broad catch keeps any failure here, including URL or stream errors, from
            // escaping doInBackground.
            logger.log("makeHttpCall() - Failed", e)
        }
    }

    /**
     * The connection is disconnected on the main thread after doInBackground finishes. It holds
     * the last connection opened; when both traces and an error were sent, the first one was
     * disconnected before the second was opened.
     */
    override fun onPostExecute(result: Any?) {
        super.onPostExecute(result)
        if (connection != null) {
            connection!!.disconnect()
        }
    }

    /**
     * Each part runs independently: a rejected trace batch does not stop the error from being
     * sent.
     */
    private fun sendLogs(): Void? {
        // log via TRACES
        if (logDtos != null && !logDtos.isEmpty()) {
            // One entry with a null phone or null event rejects the whole batch, so nothing is
            // posted.
            if (logDtos.stream().noneMatch { dto: LogDto? -> dto!!.phone == null }
                && logDtos.stream().noneMatch { dto: LogDto? -> dto!!.event == null }) {
                // JsonTicketSerializer is registered for LogDto, so each list element is
                // serialised by it.
                val builder: GsonBuilder = GsonBuilder()
                builder.registerTypeAdapter(
                    LogDto::class.java,
                    JsonTicketSerializer()
                )
                makeHttpCall(true, builder.create().toJson(logDtos))
            } else {
                // Status 400 is set locally here; no request was made.
                reportError(400, "Either Phone or Event has been null.", logDtos.toString())
            }
        }

        // Log via ERROR
        if (errorDto != null) {
            // An error without a message is never posted; its string form is reported instead.
            if (errorDto.message != null) {
                makeHttpCall(false, Gson().toJson(errorDto))
            } else {
                reportError(400, "Error message has been null.", errorDto.toString())
            }
        }
        return null
    }

    /**
     * Builds a three-line message; for example, (400, "Error message has been null.", p) gives
     * "Status: 400\n | Message: Error message has been null.\n | DTOs: " followed by p.
     */
    private fun reportError(responseCode: Int, response: String?, payload: String?) {
        DataLoggerServiceImpl.getInstance()
            .sendDataLoggingError("Status: $responseCode\n | Message: $response\n | DTOs: $payload")
    }
}
