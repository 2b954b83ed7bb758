/*
 * Stores a device UUID as a plain text file and a parameter object as a Java-serialized file, both
 * under fixed names in the app cache directory. getUUID reads the UUID back. If that file is
 * missing or unreadable, it generates a random UUID and writes it through persistUUID, so callers
 * get the same value until the file is removed. persistToStorage updates the phone-support flag
 * from the plugin state before serializing. getFromStorage returns a fresh default object whenever
 * the file is absent or cannot be read, so neither read path passes an IOException to the caller.
 */
package com.evberel.mibefen_plugin.service.impl

import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.`object`.dto.parameter.InitParameterDto
import com.evberel.mibefen_plugin.service.PersistenceService
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStreamWriter
import java.util.UUID
import app.log.Logger

open class PersistenceServiceImpl : PersistenceService {

    companion object {
        private const val TAG = "PersistenceServiceImpl"
        private const val FILE_NAME = "parameterCache.data"
        private const val FILE_UUID = "uuid.mibefen"

        private var instance: PersistenceServiceImpl? = null

        @JvmStatic
        fun getInstance(): PersistenceServiceImpl {
            if (instance == null) {
                instance = PersistenceServiceImpl()
            }
            return instance!!
        }
    }

    private val logger = Logger.getLogger(TAG)

    /**
     * Overwrites the UUID file with the given text. The same value is returned even when the write
     * fails and is only logged, so getUUID still hands out a usable id.
     */
    override fun persistUUID(uuid: String): String {
        val file = File(MibeFenPlugin.getContext().cacheDir, FILE_UUID)
        try {
            val outputStreamWriter = OutputStreamWriter(FileOutputStream(file))
            outputStreamWriter.write(uuid)
            outputStreamWriter.flush()
            outputStreamWriter.close()
        } catch (e: IOException) {
            logger.e( "persistUUID() - Error persisting uuid.", e)
        }

        logger.d( "persistUUID() - uuid: $uuid")

        return uuid
    }

    override fun getFromStorage(): InitParameterDto {
        val parametersFile = File(MibeFenPlugin.getContext().cacheDir, FILE_NAME)
        var parameters = InitParameterDto()

        // A missing file is not an error: the default InitParameterDto built above is returned
        // unchanged.
        if (parametersFile.isFile) {
            try {
                val inputStream = ObjectInputStream(FileInputStream(parametersFile))
                // use closes the stream after reading. The cast expects the file to hold an
                // InitParameterDto as written by persistToStorage.
                parameters = inputStream.use { it.readObject() as InitParameterDto }
            } catch (e: IOException) {
                logger.e( "getFromStorage() - Error reading persisted parameters.", e)
            } catch (e: ClassNotFoundException) {
                logger.e( "getFromStorage() - Error reading persisted parameters.", e)
            }
        }

        return parameters
    }

    override fun getUUID(): String {
        val uuidFile = File(MibeFenPlugin.getContext().cacheDir, FILE_UUID)
        var uuid: String

        if (uuidFile.isFile) {
            try {
                val inputStream = FileInputStream(uuidFile)
                val inputStreamReader = InputStreamReader(inputStream)
                val bufferedReader = BufferedReader(inputStreamReader)
                val stringBuilder = StringBuilder()
                var receiveString: String? = ""
                // Lines are appended without separators, so a file holding the UUID on one line
                // yields exactly that text.
                while (({ receiveString = bufferedReader.readLine(); receiveString }()) != null) {
                    stringBuilder.append(receiveString)
                }
                uuid = stringBuilder.toString()
                bufferedReader.close()
                inputStreamReader.close()
                inputStream.close()
            } catch (e: IOException) {
                logger.e( "getUUID() - Error reading persisted uuid.", e)
                // A read failure replaces the stored id with a new random one, so the device id
                // changes in that case.
                uuid = persistUUID(UUID.randomUUID().toString())
            }
        } else {
            uuid = persistUUID(UUID.randomUUID().toString())
        }

        return uuid
    }

    override fun persistToStorage(initParameters: InitParameterDto) {
        // The support flag is refreshed from the current token before writing, so the cached copy
        // holds the latest check result.
        initParameters.phoneDetails.isSupported = (PluginStateServiceImpl.getInstance().isPhoneSupported(
            MibeFenPlugin.getToken()))

        val file = File(MibeFenPlugin.getContext().cacheDir, FILE_NAME)

        try {
            // FileOutputStream truncates the existing file, so each call replaces the previous
            // cache rather than appending to it.
            val outputStream = ObjectOutputStream(FileOutputStream(file))
            outputStream.writeObject(initParameters)
            outputStream.close()
        } catch (e: IOException) {
            logger.e( "persistToStorage() - Error persisting parameters.", e)
        }
    }
}
