/*
 * Declares a battery-optimisation check and a wake lock lifecycle: acquire with a context, release
 * without one, and query.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

public interface PowerManagementService {
    boolean checkBatteryOptimization(final Context context);

    void acquireWakelock(final Context context);

    void releaseWakelock();

    boolean isWakelockHeld();
}
