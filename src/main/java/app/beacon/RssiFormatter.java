/*
 * Appends the newest beacon's RSSI and a separator to a builder, returning it for chaining.
 */
package app.beacon;

import gate.predict.GatePredictor;

import java.util.List;

public final class RssiFormatter {

    public static StringBuilder appendRssi(List<GateBeacon> beacons, StringBuilder builder, String separator) {
        // Requires a non-empty list, since lastBeacon yields null for null or empty lists.
        return builder.append(GatePredictor.lastBeacon(beacons).getRssi()).append(separator);
    }

}
