/*
 * Listener for the flow's MibeFenState: OFF, PREPARING, RUNNING or RUNNING_WITH_ISSUES.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenState;

public interface StateUpdateCallback {
    void onStateUpdate(MibeFenState state);
}
