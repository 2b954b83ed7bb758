package com.evberel.mibefen_plugin.enums;

/**
 * Outcome of a connection to a gate.
 */
public enum ConnectionStatus {
    /**
     * The only status; every failed gate connection is logged with it.
     */
    FAILED_WITH_ERROR
}
