/*
 * Declares two timers, a typed one and a ticket-sent one. Each is started by one call and checked
 * by a boolean query.
 */
package com.evberel.mibefen_plugin.service;

import com.evberel.mibefen_plugin.enums.TimeoutType;

public interface TimeoutSynchronizationService {
    void startTimer(final TimeoutType type);

    void startTicketSentTimeout();

    boolean isTimeOut();

    boolean isTicketSentTimeOut();
}
