/*
 * Declares the log-sending calls the plugin uses for tickets, connections, events, passages, level
 * updates and Loggable entries. Connection and event logging each have two overloads, one taking a
 * LogLevel with a message and one taking a Loggable in their place, so callers pick whichever they
 * hold.
 */
package com.evberel.mibefen_plugin.service;

import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.Loggable;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.dto.logging.ConnectionDto;

import app.beacon.GateConnection;

public interface DataLoggerService {
    void sendDataLog(final MibeFenTicket ticket);

    void sendDataLogConnection(final LogLevel level,
                               final ConnectionDto connectionDto,
                               final String message, GateConnection gateConnection);

    void sendDataLogConnection(
            final Loggable loggable,
            final ConnectionDto connectionDto,
            GateConnection gateConnection);

    void sendDataLogConnectionReadyForTicketTransmission(GateConnection gateConnection, String deviceId);

    /**
     * sentAt is varargs, so callers may pass no timestamp, one or several, and implementations
     * must handle an empty array.
     */
    void sendDataLogEvent(final LogLevel level,
                          final String message, GateConnection gateConnection, final long... sentAt);

    void sendDataLogEvent(
            Loggable loggable,
            GateConnection gateConnection,
            long... sentAt);

    void sendDataLogLevelUpdate(
            final LogLevel level,
            final String log);

    void sendDataLogPassage(final GateConnection gateConnection, final String gattId, final int passageType);

    void sendDataLogStartMibeFen(final MibeFenTicket ticket);

    /**
     * Both Loggable calls take the same untyped parameter list. The name marks the second as the
     * one used without a session, and implementations must decide what the loose parameters mean.
     */
    void sendDataLoggable(
            Loggable loggable,
            Object... parameters);

    void sendDataLoggableWithoutSession(
            Loggable loggable,
            Object... parameters);

    void sendDataLoggingError(Object... parameters);
}
