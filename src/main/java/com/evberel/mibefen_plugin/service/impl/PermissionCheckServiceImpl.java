/*
 * Checks the device prerequisites for scanning in a fixed order: location services, battery
 * optimization exemption, location permission, then Bluetooth permissions. The first failing check
 * is reported through EventBroadcastServiceUtil with a matching MibeFenError and ends the method
 * with false, so one call raises at most one error and skips the remaining checks. Battery state
 * comes from the PowerManagementService instance.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.service.PermissionCheckService;
import com.evberel.mibefen_plugin.service.PowerManagementService;

public class PermissionCheckServiceImpl implements PermissionCheckService {

    private static PermissionCheckService instance = null;

    /**
     * Taken once when this instance is created.
     */
    private PowerManagementService powerManagementService = PowerManagementServiceImpl.getInstance();


    public static PermissionCheckService getInstance() {
        if (instance == null) {
            instance = new PermissionCheckServiceImpl();
        }
        return instance;
    }

    private boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Both flags stay false if a provider query throws, so a failure counts as location
        // disabled.
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {

        }

        // GPS and network providers must both be on; either one alone fails the check.
        return gps_enabled && network_enabled;
    }

    @Override
    public boolean clearPermissions(Context context) {
        if (!isLocationEnabled(context)) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.LOCATION_SERVICES_DISABLED, context);
            return false;
        }
        if (!powerManagementService.checkBatteryOptimization(context)) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.BATTERY_OPTIMIZATION_ACTIVE, context);
            return false;
        }
        // Either fine or coarse location permission is sufficient
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.LOCATION_PERMISSION_MISSING, context);
            return false;
        }
        // BLUETOOTH_ADMIN is checked on every API level, and both Bluetooth checks raise the same
        // error code.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.BLUETOOTH_PERMISSION_MISSING, context);
            return false;
        }
        // BLUETOOTH_SCAN is only required above Android 11
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.BLUETOOTH_PERMISSION_MISSING, context);
            return false;
        }

        // Reached only when every check passed and no error was broadcast.
        return true;
    }
}
