package com.evberel.mibefen_plugin.service.impl;

import com.evberel.mibefen_plugin.service.GattConnectionService;

import app.beacon.SignalTracker;
import app.log.Logger;

/**
 * The GATT side of the ticket hand-over: keeps the strongest gate beacon the scan reports and the
 * ticket to hand to the gate.
 */
public class GattConnectionServiceImpl implements GattConnectionService {

    private static GattConnectionServiceImpl instance;

    private final Logger logger = Logger.getLogger("GattConnectionServiceImpl");

    private SignalTracker currentTracker;
    private String pendingTicketId;
    private String pendingGateId;
    private String pendingCompanyId;

    public static GattConnectionServiceImpl getInstance() {
        if (instance == null) {
            instance = new GattConnectionServiceImpl();
        }
        return instance;
    }

    @Override
    public void sendTicket(String ticketId, String gateId, String companyId, boolean... isBleTransmission) {
        logger.d("sendTicket() - gate " + gateId + " of company " + companyId);
        this.pendingTicketId = ticketId;
        this.pendingGateId = gateId;
        this.pendingCompanyId = companyId;
    }

    @Override
    public void handleGattBeacon(SignalTracker signalTracker) {
        this.currentTracker = signalTracker;
    }

    /**
     * Forgets the gate and the pending ticket.
     */
    @Override
    public void onDestroy() {
        currentTracker = null;
        pendingTicketId = null;
        pendingGateId = null;
        pendingCompanyId = null;
    }

    /**
     * Stops the connection service once scanning has ended.
     */
    public void stop() {
        logger.d("stop()");
        onDestroy();
    }
}
