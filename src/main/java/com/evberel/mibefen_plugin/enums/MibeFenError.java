/*
 * Each constant carries its own log level, so the data log can rank it. Its text is the constant's
 * name after a fixed prefix, for example "MibeFenError: DEVICE_OFFLINE".
 */
package com.evberel.mibefen_plugin.enums;

/**
 * Errors reported to the host app's error callback (sent as a Serializable broadcast extra).
 */
public enum MibeFenError implements Loggable {
    /**
     * Only this constant, PLUGIN_OUTDATED_SOON and DEVICE_OFFLINE log at WARN; every other
     * constant logs at ERROR.
     */
    INSUFFICIENT_BATTERY(LogLevel.WARN),
    PLUGIN_OUTDATED(LogLevel.ERROR),
    PLUGIN_OUTDATED_SOON(LogLevel.WARN),
    INVALID_MIBEFEN_TOKEN(LogLevel.ERROR),
    UNSUPPORTED_DEVICE(LogLevel.ERROR),
    BLUETOOTH_NOT_ACTIVE(LogLevel.ERROR),
    BLE_NOT_AVAILABLE(LogLevel.ERROR),
    LOCATION_SERVICES_DISABLED(LogLevel.ERROR),
    BATTERY_OPTIMIZATION_ACTIVE(LogLevel.ERROR),
    LOCATION_PERMISSION_MISSING(LogLevel.ERROR),
    BLUETOOTH_PERMISSION_MISSING(LogLevel.ERROR),
    TICKET_PARSING_ERROR(LogLevel.ERROR),
    INVALID_TICKET_URL(LogLevel.ERROR),
    TICKET_DOWNLOAD_LIMIT_EXCEEDED(LogLevel.ERROR),
    DEVICE_OFFLINE(LogLevel.WARN),
    TICKET_NOT_VALID_FOR_COMPANY(LogLevel.ERROR);

    /**
     * Fixed per constant. In LogLevel a lower ordinal is more important, so ERROR (ordinal 0)
     * outranks WARN (ordinal 1).
     */
    private final LogLevel logLevel;

    MibeFenError(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    @Override
    public LogLevel getLogLevel() {
        return logLevel;
    }

    @Override
    public String getFormattedString() {
        return "MibeFenError: " + name();
    }
}
