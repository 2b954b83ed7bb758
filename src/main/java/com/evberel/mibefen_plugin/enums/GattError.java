package com.evberel.mibefen_plugin.enums;

/**
 * Errors of the BLE GATT side, sent to the data log.
 */
public enum GattError implements Loggable {
    BLE_DEVICE_SCAN_FAILED;

    @Override
    public LogLevel getLogLevel() {
        // Always ERROR; the text reads "GattError: BLE_DEVICE_SCAN_FAILED".
        return LogLevel.ERROR;
    }

    @Override
    public String getFormattedString() {
        return "GattError: " + name();
    }
}
