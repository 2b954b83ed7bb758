/*
 * Holds two boolean time-out windows in a shared singleton. Each start method sets its flag and
 * schedules a runnable, on a fresh single-thread executor, that clears the flag after the
 * timeout's millisecond value. A start while the flag is already set does nothing, so a running
 * window is never extended. The runnables reach the flag through getInstance and so clear the
 * shared instance.
 */
package com.evberel.mibefen_plugin.service.impl;

import com.evberel.mibefen_plugin.enums.TimeoutType;
import com.evberel.mibefen_plugin.service.TimeoutSynchronizationService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TimeoutSynchronizationServiceImpl implements TimeoutSynchronizationService {

    private static TimeoutSynchronizationServiceImpl instance;
    public static final long RECONNECT_TIMEOUT_AFTER_FAILURE = 300;

    /**
     * Starts true, so startTimer has no effect until setIsTimeOut(false) is called.
     */
    private boolean isTimeOut = true;
    private boolean ticketSentTimeOut = false;

    public static TimeoutSynchronizationServiceImpl getInstance() {
        if (instance == null) {
            instance = new TimeoutSynchronizationServiceImpl();
        }
        return instance;
    }

    @Override
    public boolean isTicketSentTimeOut() {
        return ticketSentTimeOut;
    }

    @Override
    public boolean isTimeOut() {
        return isTimeOut;
    }

    public void setIsTimeOut(boolean isTimeOut) {
        this.isTimeOut = isTimeOut;
    }

    @Override
    public void startTicketSentTimeout() {
        if (!ticketSentTimeOut) {
            ticketSentTimeOut = true;
            // A new executor is created on every start and shut down at once; the scheduled reset
            // still runs, then its thread ends.
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(new TicketSentTimeoutResetter(), TimeoutType.TICKET_SEND_TIMEOUT.getMsTimeout(), TimeUnit.MILLISECONDS);
            scheduledExecutorService.shutdown();
        }

    }

    @Override
    public void startTimer(TimeoutType timeoutType) {
        // Example: for a timeout whose getMsTimeout is 500, a call at 0 ms sets the flag. Calls
        // before 500 ms are ignored, and the flag reads false once ResetTimer has run.
        if (!isTimeOut) {
            isTimeOut = true;
            ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            scheduledExecutorService.schedule(new ResetTimer(), timeoutType.getMsTimeout(), TimeUnit.MILLISECONDS);
            scheduledExecutorService.shutdown();
        }
    }

    public void setTicketSentTimeOut(boolean ticketSentTimeOut) {
        this.ticketSentTimeOut = ticketSentTimeOut;
    }

    public static class ResetTimer implements Runnable {
        @Override
        public void run() {
            TimeoutSynchronizationServiceImpl.getInstance().setIsTimeOut(false);
        }
    }

    public static class TicketSentTimeoutResetter implements Runnable {
        @Override
        public void run() {
            TimeoutSynchronizationServiceImpl.getInstance().setTicketSentTimeOut(false);
        }
    }
}
