/*
 * Small working replacement for the AltBeacon library's BeaconManager (not on Maven Central),
 * written from this project's callers: one instance per application, the Bluetooth check, and
 * ranging of iBeacons. Ranging scans with Android's BluetoothLeScanner for iBeacon frames (Apple
 * manufacturer data, company id 0x004C, type 0x02 0x15: 16-byte UUID, 2-byte major, 2-byte minor,
 * tx power), and at the end of each scan cycle tells the range notifiers the beacons of each ranged
 * region seen in that cycle (id1 UUID, id2 major, id3 minor, mean RSSI of the cycle, first
 * detection time in the cycle). Only iBeacon frames are understood.
 */
package com.external.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

public class BeaconManager {
    private static BeaconManager instance;

    /** Apple's company id, under which iBeacon frames are advertised. */
    private static final int APPLE_COMPANY_ID = 0x004C;
    /** Length of one ranging cycle. */
    private static final long SCAN_CYCLE_MILLIS = 1100;

    private final Context context;
    private final Set<RangeNotifier> rangeNotifiers = new CopyOnWriteArraySet<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    /** The beacons seen in the running cycle, by id1/id2/id3. */
    private final Map<String, Sighting> cycleSightings = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable endOfCycle = this::endCycle;
    private BluetoothLeScanner scanner;

    // BluetoothLeScanner delivers results on the main thread, where the cycle ends too
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            Beacon beacon = parseIBeacon(result);
            if (beacon == null) {
                return;
            }
            String key = beacon.getId1() + "/" + beacon.getId2() + "/" + beacon.getId3();
            Sighting sighting = cycleSightings.get(key);
            if (sighting == null) {
                cycleSightings.put(key, new Sighting(beacon));
            } else {
                sighting.rssiSum += beacon.getRssi();
                sighting.count++;
            }
        }
    };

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
        BluetoothAdapter adapter = adapter();
        if (adapter == null) {
            throw new BleNotAvailableException("Bluetooth not available on this device");
        }
        return adapter.isEnabled();
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.remove(notifier);
    }

    /**
     * Starts scanning if no region was ranged yet. Without Bluetooth, or without the permission to
     * scan, nothing is ranged.
     */
    public void startRangingBeacons(Region region) {
        if (!rangedRegions.contains(region)) {
            rangedRegions.add(region);
        }
        if (scanner != null) {
            return;
        }
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        ScanFilter iBeacons = new ScanFilter.Builder()
                .setManufacturerData(APPLE_COMPANY_ID, new byte[]{0x02, 0x15}, new byte[]{(byte) 0xFF, (byte) 0xFF})
                .build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            leScanner.startScan(Collections.singletonList(iBeacons), settings, scanCallback);
        } catch (SecurityException e) {
            return;
        }
        scanner = leScanner;
        handler.postDelayed(endOfCycle, SCAN_CYCLE_MILLIS);
    }

    /**
     * Stops scanning when the last ranged region is gone.
     */
    public void stopRangingBeacons(Region region) {
        rangedRegions.remove(region);
        if (!rangedRegions.isEmpty() || scanner == null) {
            return;
        }
        handler.removeCallbacks(endOfCycle);
        cycleSightings.clear();
        try {
            scanner.stopScan(scanCallback);
        } catch (SecurityException | IllegalStateException e) {
            // Bluetooth went off or the permission was taken back: the scan has ended anyway
        }
        scanner = null;
    }

    /** The device's Bluetooth adapter; null without one. */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    private void endCycle() {
        List<Beacon> seen = new ArrayList<>();
        for (Sighting sighting : cycleSightings.values()) {
            Beacon first = sighting.first;
            seen.add(new Beacon(first.getId1(), first.getId2(), first.getId3(),
                    Math.round((float) sighting.rssiSum / sighting.count), first.getFirstCycleDetectionTimestamp()));
        }
        cycleSightings.clear();
        for (Region region : new ArrayList<>(rangedRegions)) {
            List<Beacon> inRegion = new ArrayList<>();
            for (Beacon beacon : seen) {
                if (region.matchesBeacon(beacon)) {
                    inRegion.add(beacon);
                }
            }
            for (RangeNotifier notifier : rangeNotifiers) {
                notifier.didRangeBeaconsInRegion(inRegion, region);
            }
        }
        if (scanner != null) {
            handler.postDelayed(endOfCycle, SCAN_CYCLE_MILLIS);
        }
    }

    /**
     * The beacon of an iBeacon frame, detected now; null for any other advertisement.
     */
    private static Beacon parseIBeacon(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_COMPANY_ID);
        if (data == null || data.length < 22 || data[0] != 0x02 || data[1] != 0x15) {
            return null;
        }
        ByteBuffer frame = ByteBuffer.wrap(data, 2, 20);
        UUID uuid = new UUID(frame.getLong(), frame.getLong());
        int major = frame.getShort() & 0xFFFF;
        int minor = frame.getShort() & 0xFFFF;
        return new Beacon(new Identifier(uuid.toString()), new Identifier(String.valueOf(major)),
                new Identifier(String.valueOf(minor)), result.getRssi(), System.currentTimeMillis());
    }

    private static class Sighting {
        final Beacon first;
        int rssiSum;
        int count = 1;

        Sighting(Beacon first) {
            this.first = first;
            this.rssiSum = first.getRssi();
        }
    }
}
