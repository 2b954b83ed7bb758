/*
 * Collects RSSI samples under a key and timestamp, and smooths the newest reading against the one
 * before it.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.List;

public class SignalTracker {
    public List<RssiSample> samples;

    public String key;

    public long timestamp;

    public SignalTracker(String key, long timestamp) {
        this.samples = new ArrayList<>();
        this.key = key;
        this.timestamp = timestamp;
    }

    public int computeEma() {
        if (samples.size() > 1) {
            List<RssiSample> emaSamples = new ArrayList<>(samples);
            int latest = emaSamples.get(emaSamples.size() - 1).value;
            int previous = emaSamples.get(emaSamples.size() - 2).value;
            // With n samples, weights the latest by 2/(n+1) and the previous by the rest, e.g.
            // -70, -60, -50 gives 0.5·-50 + 0.5·-60 = -55; fewer than two samples give -100.
            return Math.round((latest * (2F / (emaSamples.size() + 1F))) + ((1F - 2F / (emaSamples.size() + 1F)) * previous));
        } else {
            return -100;
        }
    }
}
