/*
 * Single-method listener the host app implements to receive a MibeFenError.
 */
package com.evberel.mibefen_plugin.callback;

import com.evberel.mibefen_plugin.enums.MibeFenError;

public interface ErrorUpdateCallback {
    void onErrorUpdate(MibeFenError error);
}
