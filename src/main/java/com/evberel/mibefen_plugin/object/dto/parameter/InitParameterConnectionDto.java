/*
 * Holds the RSSI levels for connecting and disconnecting plus a reconnection timeout. Gson maps
 * them from the keys connectRSSI, disconnectRSSI and reConnectionTimeout, whose spelling differs
 * from the field names, so payloads must use the annotated keys.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InitParameterConnectionDto implements Serializable {
    @SerializedName("connectRSSI")
    public int connectRssi = -75;

    @SerializedName("disconnectRSSI")
    public int disconnectRssi = -85;

    @SerializedName("reConnectionTimeout")
    public int reconnectionTimeout = 5;

    /**
     * Keeps the defaults -75, -85 and 5.
     */
    public InitParameterConnectionDto() {}

    /**
     * Overwrites all three fields, so none of the defaults survive this path. The arguments are
     * stored unchecked, so nothing enforces any order between the connect and disconnect values.
     */
    public InitParameterConnectionDto(final int connectRssi,
                                      final int disconnectRssi,
                                      final int reconnectionTimeout) {
        this.connectRssi = connectRssi;
        this.disconnectRssi = disconnectRssi;
        this.reconnectionTimeout = reconnectionTimeout;
    }

    public int getConnectRssi() {
        return connectRssi;
    }

    public int getDisconnectRssi() {
        return disconnectRssi;
    }

    public int getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    public void setConnectRssi(int connectRssi) {
        this.connectRssi = connectRssi;
    }

    public void setDisconnectRssi(int disconnectRssi) {
        this.disconnectRssi = disconnectRssi;
    }

    public void setReconnectionTimeout(int reconnectionTimeout) {
        this.reconnectionTimeout = reconnectionTimeout;
    }
}
