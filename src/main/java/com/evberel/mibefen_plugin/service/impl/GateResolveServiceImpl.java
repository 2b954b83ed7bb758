/*
 * Turns each received gate beacon into a decision on whether the matching gate may be opened.
 * processData decodes the beacon's identifiers, finds or creates the gate entry in v3Gates, and
 * stores the beacon in one of six five-entry buffers of that gate's GatePredictor. Once every
 * buffer is recent and strong enough, it feeds 31 values to the model. Each outcome goes into the
 * predictor's detection history, and the gate's reserved flag follows gateOpenFlag, triggering
 * ticket transmission when set. The other methods read or reset the same gate list held by the
 * shared instance.
 */
package com.evberel.mibefen_plugin.service.impl;

import ai.onnxruntime.OrtException;

import android.content.Context;
import android.os.Build;

import app.beacon.GateBeacon;
import app.beacon.GateConnection;
import app.beacon.PredictiveGateConnection;
import app.beacon.RssiFormatter;

import com.evberel.mibefen_plugin.enums.EvaluationResult;
import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.service.GateResolveService;

import gate.predict.GatePredictor;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class GateResolveServiceImpl implements GateResolveService {
    /**
     * Gate entries, one per ticketId and companyId pair; the code here only appends to this list
     * and never removes from it.
     */
    private List<PredictiveGateConnection> v3Gates = new ArrayList<>();
    public static GateResolveServiceImpl instance;

    /**
     * Linear search comparing both ids case-insensitively, returning the first match. With a null
     * type a miss returns null; otherwise a new gate of that type is appended and returned.
     */
    private GateConnection resolveGate(String ticketId, String companyId, GateType type) {
        for (var gate : v3Gates) {
            if (gate.ticketId.equalsIgnoreCase(ticketId) && gate.companyId.equalsIgnoreCase(companyId)) {
                return gate;
            }
        }
        if (type == null) {
            return null;
        }
        PredictiveGateConnection created = new PredictiveGateConnection(type, ticketId, companyId);
        v3Gates.add(created);
        return created;
    }

    @Override
    public void processData(GateBeacon gateBeacon, Context context) {
        // Takes the 16th hex digit of id1 with dashes removed (index 15) as a number from 0 to 15;
        // a digit '3' gives signal 3, and only 1 to 6 select a buffer below.
        int signalNumber = Integer.parseInt(new BigInteger(gateBeacon.getId1().toString().replace("-", "").substring(15, 16), 16).toString(10));
        // Decimal id2 goes to binary, is padded to 16 digits and goes back to decimal in the
        // lookup below: id2 '5' becomes '101', then '0000000000000101', then the key '5'.
        String companyId = new BigInteger(gateBeacon.getId2().toString(), 10).toString(2);
        companyId = correctLength(companyId);
        String ticketId = new BigInteger(gateBeacon.getId3().toString(), 10).toString(2);
        ticketId = correctLength(ticketId);
        // The cast holds for gates found here because resolveGate only ever creates
        // PredictiveGateConnection entries.
        PredictiveGateConnection gate = (PredictiveGateConnection) resolveGate(new BigInteger(ticketId, 2).toString(10), new BigInteger(companyId, 2).toString(10), gateBeacon.gateType);
        // Only beacons with a negative RSSI are buffered, but the evaluation below runs on every
        // call using the buffers as they are.
        if (gateBeacon.getRssi() < 0) {
            GatePredictor predictor = (GatePredictor) gate.predictionState;
            // Each buffer keeps the five most recent beacons of one signal
            switch (signalNumber) {
                case 1:
                    // Drops the oldest entry before adding, so a buffer holds at most five; a
                    // sixth beacon evicts index 0.
                    if (predictor.beacons1.size() > 4) {
                        predictor.beacons1.remove(0);
                    }
                    predictor.beacons1.add(gateBeacon);
                    break;
                case 2:
                    if (predictor.beacons2.size() > 4) {
                        predictor.beacons2.remove(0);
                    }
                    predictor.beacons2.add(gateBeacon);
                    break;
                case 3:
                    if (predictor.beacons3.size() > 4) {
                        predictor.beacons3.remove(0);
                    }
                    predictor.beacons3.add(gateBeacon);
                    break;
                case 4:
                    if (predictor.beacons4.size() > 4) {
                        predictor.beacons4.remove(0);
                    }
                    predictor.beacons4.add(gateBeacon);
                    break;
                case 5:
                    if (predictor.beacons5.size() > 4) {
                        predictor.beacons5.remove(0);
                    }
                    predictor.beacons5.add(gateBeacon);
                    break;
                case 6:
                    if (predictor.beacons6.size() > 4) {
                        predictor.beacons6.remove(0);
                    }
                    predictor.beacons6.add(gateBeacon);
                    break;
                // Signal numbers 0 and 7 to 15 add nothing to any buffer, yet the raw ids below
                // are still updated.
                default:
                    break;
            }
            // Raw ids are kept exactly as received, unlike the normalized keys used for the
            // lookup.
            gate.rawCompanyId = gateBeacon.getId2().toString();
            gate.rawTicketId = gateBeacon.getId3().toString();
        }

        GatePredictor predictor = (GatePredictor) gate.predictionState;
        EvaluationResult result = EvaluationResult.NO_RESULT;
        boolean aboveThreshold = false;
        // The newest beacon of every buffer must be stronger than -70; one buffer at -72 fails the
        // whole check and the call records a negative below.
        if (predictor.hasEnoughSamples()
                && GatePredictor.lastBeacon(predictor.beacons1).getRssi() > -70
                && GatePredictor.lastBeacon(predictor.beacons2).getRssi() > -70
                && GatePredictor.lastBeacon(predictor.beacons3).getRssi() > -70
                && GatePredictor.lastBeacon(predictor.beacons4).getRssi() > -70
                && GatePredictor.lastBeacon(predictor.beacons5).getRssi() > -70
                && GatePredictor.lastBeacon(predictor.beacons6).getRssi() > -70) {
            // Buffers are concatenated in signal order 1 to 6, which fixes the position of each
            // value in the model input.
            List<GateBeacon> beacons = new ArrayList<>();
            beacons.addAll(predictor.beacons1);
            beacons.addAll(predictor.beacons2);
            beacons.addAll(predictor.beacons3);
            beacons.addAll(predictor.beacons4);
            beacons.addAll(predictor.beacons5);
            beacons.addAll(predictor.beacons6);
            // One slot past the RSSI values is reserved for the manufacturer code; with six full
            // buffers that is 30 + 1 = 31 values.
            float[] features = new float[beacons.size() + 1];
            for (int i = 0; i < beacons.size(); i++) {
                // A beacon older than seven seconds invalidates the whole sample
                if (beacons.get(i).getFirstCycleDetectionTimestamp() > System.currentTimeMillis() - 7000L) {
                    features[i] = beacons.get(i).getRssi();
                } else {
                    // A null array skips both the manufacturer slot and the model call, so this
                    // sample ends as a negative entry.
                    features = null;
                    break;
                }
            }
            if (features != null) {
                // The last feature encodes the device manufacturer
                features[30] = predictor.manufacturerCodes.getOrDefault(Build.MANUFACTURER.toLowerCase(), 0).intValue();
            }
            // Samples whose buffers do not add up to FEATURE_SIZE values never reach the model.
            if (features != null && features.length == GatePredictor.FEATURE_SIZE) {
                float prediction;
                try {
                    prediction = predictor.predict(features, predictor.environment, predictor.session);
                } catch (OrtException e) {
                    // A model failure is rethrown unchecked and ends the call before any history
                    // entry is recorded.
                    throw new RuntimeException(e);
                }
                // The model output is scaled by 1000 before comparison, so with a threshold of 800
                // an output of 0.85 (850) passes and 0.75 (750) does not.
                if (1000.0F * prediction > PluginStateServiceImpl.getInstance().getThresholds()
                        .getAlgorithmParameter().getThreshold()) {
                    predictor.recordDetection(true);
                    int positives = 0;
                    // Counts true entries across the whole history, including the one just
                    // recorded.
                    for (Boolean positive : predictor.detectionHistory) {
                        if (positive) {
                            positives++;
                        }
                    }
                    DataLoggerServiceImpl.getInstance()
                            .sendDataLogEvent(LogLevel.TRACE, "True with algorithm number:" + positives, null);
                    // TRUE needs at least 20 positive entries in the predictor's detection history,
                    // not just this one positive prediction.
                    if (positives >= 20) {
                        result = EvaluationResult.TRUE;
                        if (predictor.hasEnoughSamples()) {
                            // Summary text: the prediction, then buffers 1 to 5 via RssiFormatter
                            // with numbered separators, then only the newest RSSI of buffer 6,
                            // closed by ']'.
                            StringBuilder builder = new StringBuilder().append(prediction).append(" | [1:");
                            builder = RssiFormatter.appendRssi(predictor.beacons1, builder, ",2:");
                            builder = RssiFormatter.appendRssi(predictor.beacons2, builder, ",3:");
                            builder = RssiFormatter.appendRssi(predictor.beacons3, builder, ",4:");
                            builder = RssiFormatter.appendRssi(predictor.beacons4, builder, ",5:");
                            predictor.lastRssiSummary = RssiFormatter.appendRssi(predictor.beacons5, builder, ",6:")
                                    .append(GatePredictor.lastBeacon(predictor.beacons6).getRssi()).append("]")
                                    .toString();
                        }
                        predictor.gateOpenFlag = true;
                    } else {
                        result = EvaluationResult.FALSE;
                        predictor.gateOpenFlag = false;
                    }
                    // Marks that a positive was already recorded, so the block below does not add
                    // a negative as well.
                    aboveThreshold = true;
                } else {
                    result = EvaluationResult.FALSE;
                }
            }
        }
        // Anything other than a prediction above the threshold counts as a negative entry in the
        // detection history.
        if (!aboveThreshold) {
            predictor.gateOpenFlag = false;
            predictor.recordDetection(false);
        }

        // The gate carries the decision of this call; getResultForNearestGate reports it through
        // isReserved.
        gate.reserved = predictor.gateOpenFlag;
        if (gate.isReserved()) {
            gate.pluginState.resetGateAccessRecentlyTriggered();
            // Each call that leaves the gate reserved clears the recently-triggered state and
            // transmits the current ticket again.
            gate.ticketTransmission.transmitTicket(gate, gate.pluginState.getCurrentTicketId());
        }
    }

    /**
     * Empties all beacon buffers and detection histories but keeps the gate entries themselves.
     */
    @Override
    public void resetGateAlgorithms() {
        for (PredictiveGateConnection gate : v3Gates) {
            GatePredictor predictor = (GatePredictor) gate.predictionState;
            predictor.beacons1.clear();
            predictor.beacons2.clear();
            predictor.beacons3.clear();
            predictor.beacons4.clear();
            predictor.beacons5.clear();
            predictor.beacons6.clear();
            // With the history cleared the positive count starts again from zero.
            predictor.detectionHistory.clear();
        }
    }

    // Left-pads the binary string with zeros to 16 digits
    private String correctLength(String value) {
        if (value.length() < 16) {
            String padded = value;
            // The bound reads value, which the loop leaves unchanged, so '101' gets 13 zeros;
            // strings of 16 or more digits are returned as given.
            for (int i = 0; i < 16 - value.length(); i++) {
                padded = "0" + padded;
            }
            value = padded;
        }
        return value;
    }

    /**
     * Creates the instance on first call; later callers get the same object and therefore the same
     * gate list.
     */
    public static GateResolveServiceImpl getInstance() {
        if (instance == null) {
            instance = new GateResolveServiceImpl();
        }
        return instance;
    }

    @Override
    public List<GateConnection> getAllGatesLastUpdated() {
        // Keeps gates whose timestamp falls within the last 20 seconds: at time 100000 only
        // timestamps above 80000 remain. The result is a new list.
        long minTime = System.currentTimeMillis() - 20000;
        return v3Gates.stream().filter(v3Gate -> v3Gate.timestamp > minTime).collect(Collectors.toList());
    }

    @Override
    public List<PredictiveGateConnection> getAllV3Gates() {
        // Returns the live list, so changes made by the caller affect this service directly.
        return v3Gates;
    }

    @Override
    public GateConnection getByGateIdAndCompanyId(String gateId, String companyId) {
        // Gates are keyed by gate id (their ticketId) and company id; the null type means no gate
        // is ever created here.
        return resolveGate(gateId, companyId, null);
    }

    @Override
    public String getCompanyIdOfNearestGate(int rssiThreshold) {
        // Shares getNearestGate's behaviour, including the exception on an empty gate list.
        return getNearestGate(rssiThreshold).getCompanyId();
    }

    /**
     * Picks the gate with the lowest estimated RSSI, which estimateRssi negates, so the strongest
     * signal; the argument is unused, and an empty list throws on the first get.
     */
    @Override
    public GateConnection getNearestGate(int rssiThreshold) {
        PredictiveGateConnection min = v3Gates.get(0);

        for (PredictiveGateConnection gate : v3Gates) {
            // The strict comparison keeps the earlier gate on ties, so among equal estimates the
            // first in list order wins.
            if (gate.estimateRssi() < min.estimateRssi()) {
                min = gate;
            }
        }

        return min;
    }

    @Override
    public boolean getResultForNearestGate(int rssiThreshold) {
        // Reports the reserved state that processData last wrote for the nearest gate.
        return getNearestGate(rssiThreshold).isReserved();
    }
}
