package com.evberel.mibefen_plugin.enums;

/**
 * State of the hands-free flow, reported to the host app's state callback.
 */
public enum MibeFenState {
    /**
     * Declared from off to running; RUNNING_WITH_ISSUES is a separate running state.
     */
    OFF, PREPARING, RUNNING, RUNNING_WITH_ISSUES
}
