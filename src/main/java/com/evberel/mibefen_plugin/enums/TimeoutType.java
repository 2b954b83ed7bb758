/*
 * Each constant fixes its length at construction, and getMsTimeout returns it as stored.
 */
package com.evberel.mibefen_plugin.enums;

/**
 * Timeouts with their length in milliseconds.
 */
public enum TimeoutType {
    /**
     * 3000 ms is three seconds.
     */
    TICKET_SEND_TIMEOUT(3000);

    private final long msTimeout;

    TimeoutType(long msTimeout) {
        this.msTimeout = msTimeout;
    }

    public long getMsTimeout() {
        return msTimeout;
    }
}
