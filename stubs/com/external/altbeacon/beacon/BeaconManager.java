/*
 * Small working replacement for the AltBeacon library's BeaconManager (not on Maven Central),
 * written from this project's callers: one instance per application, and the Bluetooth check.
 */
package com.external.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

public class BeaconManager {
    private static BeaconManager instance;

    private final Context context;

    protected BeaconManager(Context context) {
        this.context = context;
    }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Whether Bluetooth is on.
     *
     * @throws BleNotAvailableException when the device has no Bluetooth LE
     */
    public boolean checkAvailability() throws BleNotAvailableException {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null) {
            throw new BleNotAvailableException("Bluetooth not available on this device");
        }
        return adapter.isEnabled();
    }
}
