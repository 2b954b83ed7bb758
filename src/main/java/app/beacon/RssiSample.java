/*
 * Holds one integer RSSI reading in a mutable public field.
 */
package app.beacon;

public class RssiSample {
    public int value;

    public RssiSample(int value) {
        this.value = value;
    }
}
