/*
 * Small working replacement for the AltBeacon library's RangeNotifier (not on Maven Central),
 * written from this project's callers: told the beacons of a region seen in each ranging cycle.
 */
package com.external.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
