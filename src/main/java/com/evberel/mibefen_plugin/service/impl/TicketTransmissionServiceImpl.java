/*
 * Sends a ticket to a gate over GATT only when PluginStateServiceImpl reports the gate's company
 * id among the current ticket's company ids. On a mismatch, one event broadcast and one data log
 * are made. Every transmission is then refused for TICKET_INVALID_WAIT_TIME_MILLIS, so a gate that
 * keeps appearing is reported about once per second.
 */
package com.evberel.mibefen_plugin.service.impl;

import util.LogMessageBuilder;

import android.os.Handler;
import android.os.Looper;

import app.beacon.GateConnection;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.service.TicketTransmissionService;

public class TicketTransmissionServiceImpl implements TicketTransmissionService {

    private static final long TICKET_INVALID_WAIT_TIME_MILLIS = 1000;

    private static TicketTransmissionServiceImpl instance;

    /**
     * Cleared on the main looper one second after a mismatch; while it is set,
     * evaluateTicketForGate refuses every gate, even a matching one.
     */
    private boolean notValidTicketAlreadyLogged = false;

    public static TicketTransmissionServiceImpl getInstance() {
        if (instance == null) {
            instance = new TicketTransmissionServiceImpl();
        }
        return instance;
    }

    @Override
    public void transmitTicket(GateConnection gateConnection, String ticketId) {
        if(!evaluateTicketForGate(gateConnection)) return;
        sendViaGatt(gateConnection, ticketId);
    }

    private void sendViaGatt(GateConnection gateConnection, String ticketId){
        // Passes the caller's ticketId along with the gate connection's raw ticket and company
        // ids.
        GattConnectionServiceImpl.getInstance().sendTicket(ticketId, gateConnection.rawTicketId, gateConnection.rawCompanyId);
    }

    private boolean evaluateTicketForGate(GateConnection gateConnection){
        if(notValidTicketAlreadyLogged) return false;
        boolean isInGateCompany = PluginStateServiceImpl.getInstance().isInCurrentCompanyIds(gateConnection.getCompanyId());
        if(!isInGateCompany) {
            notValidTicketAlreadyLogged = true;
            EventBroadcastServiceUtil.throwErrorOrEvent(MibeFenError.TICKET_NOT_VALID_FOR_COMPANY, MibeFenPlugin.getContext(), "NO_LOG");
            String ticketSentLogMessage = LogMessageBuilder.start("Ticket CID are ")
                    .append(String.join(",", PluginStateServiceImpl.getInstance().getCurrentTicketCIDs()))
                    .append(", Gate cid is ")
                    .append(gateConnection.getCompanyId()).toString();
            DataLoggerServiceImpl.getInstance().sendDataLoggable(MibeFenError.TICKET_NOT_VALID_FOR_COMPANY, ticketSentLogMessage, gateConnection);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> notValidTicketAlreadyLogged = false, TICKET_INVALID_WAIT_TIME_MILLIS);
            return false;
        }
        return true;
    }
}
