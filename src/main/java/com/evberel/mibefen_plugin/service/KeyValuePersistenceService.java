/*
 * Stores and reads back one value: the last scan start time in UTC milliseconds.
 */
package com.evberel.mibefen_plugin.service;

public interface KeyValuePersistenceService {
    long getLastScanStartTimeInUtcMillis();

    void setLastScanStartTimeInUtcMillis(long lastScanStartTimeInUtcMillis);
}
