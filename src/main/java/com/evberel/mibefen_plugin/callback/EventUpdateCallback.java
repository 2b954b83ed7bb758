/*
 * Listener for MibeFenEvent updates; that enum declares no constants, so only null can be passed.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenEvent;

public interface EventUpdateCallback {
    void onEventUpdate(MibeFenEvent event);
}
