/*
 * Takes a snapshot of a GateConnection at construction and exposes it through getters only, with
 * no setters, so values stay fixed afterwards. Company and device ids arrive as strings and are
 * parsed to int. The remaining values are copied from accessors whose names differ from the fields
 * they fill.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.GateType;

import app.beacon.GateConnection;

public class GateDto {
    private int companyID;
    private int deviceID;
    private GateType gateType;
    private long timestamp;
    private String firmwareVersion;
    private Integer clusterID;
    private Boolean isGateway;
    private Boolean isConnected;
    private Boolean autoDiscovery;
    private Integer detectedReaders;
    private Integer connectedReaders;
    private Integer connectedPhones;
    private Integer averageRSSI;
    
    public GateDto(GateConnection connectedDevice) {
        // Integer.parseInt throws NumberFormatException when either id is not a plain decimal
        // integer, and the object is then not created.
        this.companyID = Integer.parseInt(connectedDevice.getCompanyId());
        this.deviceID = Integer.parseInt(connectedDevice.getDeviceId());
        this.gateType = connectedDevice.getGateType();
        this.timestamp = connectedDevice.getTimestamp();
        // Each field from here on takes a differently named accessor; for example, getLabel fills
        // firmwareVersion and getRank fills averageRSSI, so renaming must keep these pairs
        // aligned.
        this.firmwareVersion = connectedDevice.getLabel();
        this.clusterID = connectedDevice.getSlot();
        this.isGateway = connectedDevice.getOpenFlag();
        this.isConnected = connectedDevice.getValidFlag();
        this.autoDiscovery = connectedDevice.getCheckedFlag();
        this.detectedReaders = connectedDevice.getSequence();
        this.connectedReaders = connectedDevice.getGroupId();
        this.connectedPhones = connectedDevice.getPriority();
        this.averageRSSI = connectedDevice.getRank();
    }
    
    /**
     * Boxed fields are unboxed on return, so any that received null make their getter throw
     * NullPointerException.
     */
    public int getAverageRSSI() {
        return averageRSSI;
    }
    
    public int getClusterID() {
        return clusterID;
    }
    
    public int getCompanyID() {
        return companyID;
    }
    
    public int getConnectedPhones() {
        return connectedPhones;
    }
    
    public int getConnectedReaders() {
        return connectedReaders;
    }
    
    public int getDetectedReaders() {
        return detectedReaders;
    }
    
    public int getDeviceID() {
        return deviceID;
    }
    
    public String getFirmwareVersion() {
        return firmwareVersion;
    }
    
    public GateType getGateType() {
        return gateType;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean isAutoDiscovery() {
        return autoDiscovery;
    }
    
    public boolean isConnected() {
        return isConnected;
    }
    
    public boolean isGateway() {
        return isGateway;
    }
}
