/*
 * Declares gate lookups by RSSI threshold, by gate and company id, or as whole lists. processData
 * feeds beacon readings in and resetGateAlgorithms clears algorithm state.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

import app.beacon.GateBeacon;
import app.beacon.GateConnection;
import app.beacon.PredictiveGateConnection;

import java.util.List;

public interface GateResolveService {
    GateConnection getNearestGate(int rssiThreshold);

    boolean getResultForNearestGate(int rssiThreshold);

    List<GateConnection> getAllGatesLastUpdated();

    String getCompanyIdOfNearestGate(int rssiThreshold);

    List<PredictiveGateConnection> getAllV3Gates();

    GateConnection getByGateIdAndCompanyId(String gateId, String companyId);

    void processData(GateBeacon gateBeacon, Context context);

    void resetGateAlgorithms();
}
