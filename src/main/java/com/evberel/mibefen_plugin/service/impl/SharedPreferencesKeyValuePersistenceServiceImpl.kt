/*
 * Keeps the last scan start time, in UTC milliseconds, in a private SharedPreferences store. The
 * single instance is built lazily on the first getInstance call. The getter and setter share one
 * key constant, so a value written by the setter is read back by the getter.
 */
package com.evberel.mibefen_plugin.service.impl

import android.content.Context
import android.content.SharedPreferences
import com.evberel.mibefen_plugin.MibeFenPlugin
import com.evberel.mibefen_plugin.service.KeyValuePersistenceService

class SharedPreferencesKeyValuePersistenceServiceImpl private constructor() : KeyValuePersistenceService {
    private val sharedPreferences: SharedPreferences =
        MibeFenPlugin.getContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private val lazyInstance by lazy {
            SharedPreferencesKeyValuePersistenceServiceImpl()
        }

        @JvmStatic
        fun getInstance(): KeyValuePersistenceService {
            return lazyInstance
        }

        private const val SHARED_PREFERENCES_NAME = "mobile_flow_preferences"
        private const val SHARED_PREFERENCES_KEY_LAST_SCAN_START_TIME_UTC_MILLIS =
            "SHARED_PREFERENCES_KEY_LAST_SCAN_START_TIME_UTC_MILLIS"
    }

    /**
     * Each write opens its own editor and calls apply, which updates the in-memory values at once
     * and writes to disk in the background.
     */
    private fun writeToPreferences(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    private fun writeToPreferences(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    private fun writeToPreferences(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    /**
     * Returns 0 when no scan start time has been stored yet.
     */
    override fun getLastScanStartTimeInUtcMillis(): Long =
        sharedPreferences.getLong(SHARED_PREFERENCES_KEY_LAST_SCAN_START_TIME_UTC_MILLIS, 0L)

    override fun setLastScanStartTimeInUtcMillis(millis: Long) =
        writeToPreferences(SHARED_PREFERENCES_KEY_LAST_SCAN_START_TIME_UTC_MILLIS, millis)
}
