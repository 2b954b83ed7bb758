/*
 * Declares one call that sends a ticket id to the given gate connection.
 */
package com.evberel.mibefen_plugin.service;

import app.beacon.GateConnection;

public interface TicketTransmissionService {
    void transmitTicket(final GateConnection gateConnection, final String ticketId);
}
