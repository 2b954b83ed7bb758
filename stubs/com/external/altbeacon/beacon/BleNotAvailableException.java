/*
 * Small working replacement for the AltBeacon library's BleNotAvailableException (not on Maven
 * Central): thrown when the device has no Bluetooth LE.
 */
package com.external.altbeacon.beacon;

public class BleNotAvailableException extends RuntimeException {
    public BleNotAvailableException(String message) {
        super(message);
    }
}
