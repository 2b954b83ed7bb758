/*
 * Declares one call that starts monitoring with a given Android context.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

public interface PocketDetectionService {
    void startMonitoring(Context context);
}
