/*
 * Wraps a scanned beacon with the gate type it belongs to, so such beacons can be sorted by when
 * they were first detected.
 */
package app.beacon;

import org.altbeacon.beacon.Beacon;
import com.evberel.mibefen_plugin.enums.GateType;

public class GateBeacon extends Beacon implements Comparable {
    public GateType gateType;

    public GateBeacon(Beacon beacon, GateType gateType) {
        super(beacon);
        this.gateType = gateType;
    }

    @Override
    public int compareTo(Object o) {
        // Comparing against anything other than a GateBeacon throws ClassCastException.
        GateBeacon other = (GateBeacon) o;
        // Earlier first detection sorts first; equal timestamps compare as equal.
        return Long.compare(this.getFirstCycleDetectionTimestamp(), other.getFirstCycleDetectionTimestamp());
    }
}
