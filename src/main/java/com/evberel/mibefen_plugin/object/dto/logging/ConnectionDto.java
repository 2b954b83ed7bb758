/*
 * Carries a connection's status, gate identity and timing values, filled either by the full
 * constructor or one by one through setters. Integer wrappers let each measurement stay null when
 * it was not taken. Getters and setters only store and return values; nothing here checks ranges
 * or relations between the durations.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.ConnectionStatus;
import com.evberel.mibefen_plugin.enums.GateType;

public class ConnectionDto {
    /**
     * A no-arg instance starts as FAILED_WITH_ERROR, so one recorded without an explicit status
     * reads as failed; the full constructor overwrites this with whatever status it receives, null
     * included.
     */
    private ConnectionStatus status = ConnectionStatus.FAILED_WITH_ERROR;
    
    /**
     * Stored exactly as given; nothing here parses or validates the URL.
     */
    private String gatewayUrl;
    
    private GateType gateType;
    
    /**
     * Callers that unbox these wrapper fields into int get a NullPointerException while the value
     * is unset.
     */
    private Integer gateCompanyId;
    
    private Integer gateDeviceId;
    
    /**
     * The full constructor leaves this and establishedToTriggeredDuration null; only their setters
     * assign them.
     */
    private Integer failedConnectionAttempts;
    
    private Integer responseTime;
    
    private Integer passageDuration;
    
    private Integer establishedToTriggeredDuration;
    
    private Integer connectingDuration;
    
    private Integer discoveringDuration;
    
    private Integer connectionEstablishmentDuration;
    
    public ConnectionDto() {
    }
    
    /**
     * The duration arguments run responseTime, passageDuration, connectionEstablishmentDuration,
     * connectingDuration, discoveringDuration. This differs from field order, so positional calls
     * must follow this list.
     */
    public ConnectionDto(ConnectionStatus status, String gatewayUrl, GateType gateType, Integer gateCompanyId,
            Integer gateDeviceId, Integer responseTime,
            Integer passageDuration, Integer connectionEstablishmentDuration,
            Integer connectingDuration, Integer discoveringDuration) {
        this.status = status;
        this.gatewayUrl = gatewayUrl;
        this.gateType = gateType;
        this.gateCompanyId = gateCompanyId;
        this.gateDeviceId = gateDeviceId;
        this.responseTime = responseTime;
        this.passageDuration = passageDuration;
        this.connectionEstablishmentDuration = connectionEstablishmentDuration;
        this.connectingDuration = connectingDuration;
        this.discoveringDuration = discoveringDuration;
    }
    
    public Integer getConnectingDuration() {
        return connectingDuration;
    }
    
    public Integer getConnectionEstablishmentDuration() {
        return connectionEstablishmentDuration;
    }
    
    public Integer getDiscoveringDuration() {
        return discoveringDuration;
    }
    
    public Integer getGateCompanyId() {
        return gateCompanyId;
    }
    
    public Integer getGateDeviceId() {
        return gateDeviceId;
    }
    
    public GateType getGateType() {
        return gateType;
    }
    
    public String getGatewayUrl() {
        return gatewayUrl;
    }
    
    public Integer getPassageDuration() {
        return passageDuration;
    }
    
    public Integer getResponseTime() {
        return responseTime;
    }
    
    public ConnectionStatus getStatus() {
        return status;
    }
    
    public void setConnectingDuration(Integer connectingDuration) {
        this.connectingDuration = connectingDuration;
    }
    
    public void setConnectionEstablishmentDuration(Integer connectionEstablishmentDuration) {
        this.connectionEstablishmentDuration = connectionEstablishmentDuration;
    }
    
    public void setDiscoveringDuration(Integer discoveringDuration) {
        this.discoveringDuration = discoveringDuration;
    }
    
    public void setEstablishedToTriggeredDuration(Integer establishedToTriggeredDuration) {
        this.establishedToTriggeredDuration = establishedToTriggeredDuration;
    }
    
    public void setFailedConnectionAttempts(Integer failedConnectionAttempts) {
        this.failedConnectionAttempts = failedConnectionAttempts;
    }
    
    public void setGateCompanyId(Integer gateCompanyId) {
        this.gateCompanyId = gateCompanyId;
    }
    
    public void setGateDeviceId(Integer gateDeviceId) {
        this.gateDeviceId = gateDeviceId;
    }
    
    public void setGateType(GateType gateType) {
        this.gateType = gateType;
    }
    
    public void setGatewayUrl(String gatewayUrl) {
        this.gatewayUrl = gatewayUrl;
    }
    
    public void setPassageDuration(Integer passageDuration) {
        this.passageDuration = passageDuration;
    }
    
    public void setResponseTime(Integer responseTime) {
        this.responseTime = responseTime;
    }
    
    public void setStatus(ConnectionStatus status) {
        this.status = status;
    }
}
