package com.evberel.mibefen_plugin.enums;

/**
 * Informational steps of the flow, sent to the data log.
 */
public enum InfoEvent implements Loggable {
    START_MOBILE_FLOW,
    START_MOBILE_FLOW_SUCCEEDED,
    STOP_MOBILE_FLOW,
    CONNECTION_READY_FOR_TICKET_TRANSMISSION;

    @Override
    public LogLevel getLogLevel() {
        // Every constant logs at INFO. For example, the text reads "InfoEvent: STOP_MOBILE_FLOW".
        return LogLevel.INFO;
    }

    @Override
    public String getFormattedString() {
        return "InfoEvent: " + name();
    }
}
