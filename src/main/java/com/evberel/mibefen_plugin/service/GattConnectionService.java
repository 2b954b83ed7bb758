/*
 * Declares sending a ticket to a gate, handling GATT beacon signals and teardown. The trailing
 * boolean varargs on sendTicket may be omitted.
 */
package com.evberel.mibefen_plugin.service;

import app.beacon.SignalTracker;

public interface GattConnectionService {
    void sendTicket(final String ticketId, final String gateId, final String companyId, final boolean... isBleTransmission);

    void handleGattBeacon(final SignalTracker signalTracker);

    void onDestroy();
}
