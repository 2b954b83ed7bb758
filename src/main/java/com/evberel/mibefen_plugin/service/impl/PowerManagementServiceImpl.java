/*
 * Manages a partial wake lock for transmission and reports whether the app is exempt from battery
 * optimizations. acquireWakelock creates and acquires a new timed lock on each call and keeps it
 * in the wakeLock field, which isWakelockHeld and releaseWakelock then check. getInstance returns
 * a lazily created shared instance.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import com.evberel.mibefen_plugin.service.PowerManagementService;

public class PowerManagementServiceImpl implements PowerManagementService {

    // Singleton
    public static PowerManagementServiceImpl instance;

    private final String TRANSMISSION_WAKELOCK_TAG = "com.evberel.hands.free.geofence:LOCK";
    private final String WAKELOCK_TAG_HUAWEI = "LocationManagerService";

    private WakeLock wakeLock;

    public PowerManagementServiceImpl() {}

    public static PowerManagementServiceImpl getInstance(){
        if(instance==null){
            instance = new PowerManagementServiceImpl();
        }
        return instance;
    }

    private WakeLock getWakeLock(PowerManager powerManager) {
        String tag ;
        // Huawei devices, matched case-insensitively, get a different tag.
        if (Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
            tag = WAKELOCK_TAG_HUAWEI;
        } else {
            tag = TRANSMISSION_WAKELOCK_TAG;
        }
        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
    }


    @Override
    public void acquireWakelock(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Each call replaces the field with a new lock, so releaseWakelock only reaches the most
        // recent one.
        this.wakeLock = getWakeLock(powerManager);
        // With this timeout the system releases the lock after 424 ms even if releaseWakelock is
        // never called.
        this.wakeLock.acquire(424L);
    }

    @Override
    public boolean checkBatteryOptimization(Context context) {
        PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // True when this package is exempt; PermissionCheckServiceImpl treats false as an error.
        return pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    public boolean isWakelockHeld() {
        return this.wakeLock != null && this.wakeLock.isHeld();
    }

    @Override
    public void releaseWakelock() {
        // Releasing a lock that has timed out or was never acquired would throw, so only a held
        // lock is released.
        if (this.isWakelockHeld()) {
            this.wakeLock.release();
        }
    }
}
