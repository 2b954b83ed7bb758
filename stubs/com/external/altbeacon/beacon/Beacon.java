/*
 * Small working replacement for the AltBeacon library's Beacon (not on Maven Central), written
 * from this project's callers: a ranged beacon with its three ids, RSSI and first-detection time.
 * It travels in Intent extras (Parcelable, and Serializable inside an ArrayList).
 */
package com.external.altbeacon.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Beacon implements Parcelable, Serializable {
    private final Identifier id1;
    private final Identifier id2;
    private final Identifier id3;
    private final int rssi;
    private final long firstCycleDetectionTimestamp;

    public Beacon(Identifier id1, Identifier id2, Identifier id3, int rssi, long firstCycleDetectionTimestamp) {
        this.id1 = id1;
        this.id2 = id2;
        this.id3 = id3;
        this.rssi = rssi;
        this.firstCycleDetectionTimestamp = firstCycleDetectionTimestamp;
    }

    protected Beacon(Beacon beacon) {
        this(beacon.id1, beacon.id2, beacon.id3, beacon.rssi, beacon.firstCycleDetectionTimestamp);
    }

    protected Beacon(Parcel in) {
        this(new Identifier(in.readString()), new Identifier(in.readString()), new Identifier(in.readString()),
                in.readInt(), in.readLong());
    }

    public Identifier getId1() {
        return id1;
    }

    public Identifier getId2() {
        return id2;
    }

    public Identifier getId3() {
        return id3;
    }

    public int getRssi() {
        return rssi;
    }

    public long getFirstCycleDetectionTimestamp() {
        return firstCycleDetectionTimestamp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id1.toString());
        out.writeString(id2.toString());
        out.writeString(id3.toString());
        out.writeInt(rssi);
        out.writeLong(firstCycleDetectionTimestamp);
    }

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    @Override
    public String toString() {
        return "id1: " + id1 + " id2: " + id2 + " id3: " + id3 + " rssi: " + rssi;
    }
}
