/*
 * Extends a gate connection with a model-backed predictor that decides whether the gate should
 * open. The device ID is derived from the ticket number. The reserved check reads the predictor's
 * open flag and, when it is set, reports this connection to the plugin state as the gate to open.
 * estimateRssi turns the latest readings from three beacon buffers into a positive magnitude.
 */
package app.beacon;

import com.evberel.mibefen_plugin.enums.GateType;
import gate.predict.GateModelState;
import gate.predict.GatePredictor;

/**
* @class PredictiveGateConnection
* @inherits GateConnection
* @brief Represents a gate connection with prediction state about the proximity to a gate.
*/
public class PredictiveGateConnection extends GateConnection {
    public final GateModelState predictionState;

    public PredictiveGateConnection(GateType gateType, String ticketId, String companyId) {
        // The device ID is the low 16 bits of the numeric ticket ID, e.g. 70000 & 0xFFFF = 4464; a
        // non-numeric ticket ID throws NumberFormatException.
        super(ticketId, companyId, String.valueOf(Long.parseLong(ticketId) & 0xFFFF), gateType);
        // Building the predictor loads the model, and throws RuntimeException if the session
        // cannot be created.
        predictionState = new GatePredictor();
    }

    @Override
    public String getCompanyId() {
        return companyId;
    }

    @Override
    public String getDeviceId()  {
        return deviceId;
    }

    @Override
    public Long getDeviceIdLong()  {
        return Long.valueOf(deviceId);
    }

    @Override
    public String getTicketId() {
        return super.getTicketId();
    }

    @Override
    public String getText() {
        return ((GatePredictor) predictionState).lastRssiSummary;
    }

    @Override
    public boolean isReserved() {
        // Calling this has a side effect: an open prediction registers this connection as the
        // current gate to open.
        if (((GatePredictor) predictionState).gateOpenFlag) {
            pluginState.setCurrentGateToOpen(this);
        }
        return ((GatePredictor) predictionState).gateOpenFlag;
    }

    public double estimateRssi() {
        GatePredictor predictor = (GatePredictor) predictionState;
        // -120 stays as the value for all three readings until every beacon buffer holds enough
        // samples.
        int rssiSecond = -120, rssiFirst = -120, rssiThird = -120;

        if (predictor.hasEnoughSamples()) {
            rssiSecond = GatePredictor.lastBeacon(predictor.beacons2).getRssi();
            rssiFirst = GatePredictor.lastBeacon(predictor.beacons1).getRssi();
            rssiThird = GatePredictor.lastBeacon(predictor.beacons3).getRssi();
        }

        // A reading of exactly zero becomes -100.
        rssiSecond = (int) predictor.defaultIfZero(rssiSecond);
        rssiFirst = (int) predictor.defaultIfZero(rssiFirst);
        rssiThird = (int) predictor.defaultIfZero(rssiThird);

        // Negates the strongest of the three readings, e.g. -60, -75 and -80 give 60; without
        // enough samples the result is 120.
        return -1 * Math.max(rssiSecond, Math.max(rssiFirst, rssiThird));
    }
}
