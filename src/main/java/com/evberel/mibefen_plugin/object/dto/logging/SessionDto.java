/*
 * Carries a session id together with the phone category and the beacon and algorithm parameters
 * applied to it, for use in log messages. One constructor sets all sixteen fields. Another sets
 * ten, leaving the smoothing values, msExpiredBeacon and pocketOffset null and the two float
 * fields at 0.0. Most values are boxed Integers that may be null, while algorithmParameterId,
 * deltaMinMaxRssi and trendBandWidth are primitives with numeric defaults. toString writes every
 * field as a tab-separated label and value pair on one line.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import util.LogMessageBuilder;

public class SessionDto {
    private String sessionId;
    private Integer phoneCategoryId;
    /**
     * Primitive long, so it is 0 rather than null when unset. It has no getter, and
     * setAlgorithmParameterId unboxes its Integer argument into it.
     */
    private long algorithmParameterId;

    // specific beacon parameters
    private Integer v2Offset;
    /**
     * Primitive float, 0.0 when not given, so an unset value cannot be told apart from a real zero
     * in the log.
     */
    private float deltaMinMaxRssi;
    /**
     * msExpiredBeacon and the two smoothing values are set only by the full constructor or by
     * their setters.
     */
    private Integer msExpiredBeacon;
    private Integer smoothingParameterResult;
    private Integer smoothingParameterRssi;

    // algorithm parameters
    private Integer threshold;
    /**
     * threshold and freemotionOffset are set by both constructors, pocketOffset only by the full
     * one.
     */
    private Integer freemotionOffset;
    private Integer pocketOffset;
    /**
     * Primitive float like deltaMinMaxRssi. Its setter takes an Integer, so setTrendBandWidth(3)
     * stores 3.0, and fractional values can come only through the full constructor.
     */
    private float trendBandWidth;
    private String algorithmVersion;

    /**
     * connectRssi, disconnectRssi and reconnectionTimeout are set by both constructors.
     */
    private Integer connectRssi;
    private Integer disconnectRssi;
    private Integer reconnectionTimeout;

    public SessionDto() {
    }

    /**
     * Argument order matches the field declarations and the order of the toString output.
     */
    public SessionDto(String sessionId, Integer phoneCategoryId, long algorithmParameterId, Integer v2Offset, float deltaMinMaxRssi, Integer msExpiredBeacon, Integer smoothingParameterResult, Integer smoothingParameterRssi, Integer threshold, Integer freemotionOffset, Integer pocketOffset, float trendBandWidth, String algorithmVersion, Integer connectRssi, Integer disconnectRssi, Integer reconnectionTimeout) {
        this.sessionId = sessionId;
        this.phoneCategoryId = phoneCategoryId;
        this.algorithmParameterId = algorithmParameterId;
        this.v2Offset = v2Offset;
        this.deltaMinMaxRssi = deltaMinMaxRssi;
        this.msExpiredBeacon = msExpiredBeacon;
        this.smoothingParameterResult = smoothingParameterResult;
        this.smoothingParameterRssi = smoothingParameterRssi;
        this.threshold = threshold;
        this.freemotionOffset = freemotionOffset;
        this.pocketOffset = pocketOffset;
        this.trendBandWidth = trendBandWidth;
        this.algorithmVersion = algorithmVersion;
        this.connectRssi = connectRssi;

        this.disconnectRssi = disconnectRssi;
        this.reconnectionTimeout = reconnectionTimeout;

    }

    /**
     * Leaves deltaMinMaxRssi and trendBandWidth at 0.0 and msExpiredBeacon,
     * smoothingParameterResult, smoothingParameterRssi and pocketOffset null. toString still
     * prints all sixteen labels.
     */
    public SessionDto(String sessionId, Integer phoneCategoryId, long algorithmParameterId, Integer v2Offset, Integer threshold, Integer freemotionOffset, String algorithmVersion, Integer connectRssi, Integer disconnectRssi, Integer reconnectionTimeout) {
        this.sessionId = sessionId;
        this.phoneCategoryId = phoneCategoryId;
        this.algorithmParameterId = algorithmParameterId;
        this.v2Offset = v2Offset;
        this.threshold = threshold;
        this.freemotionOffset = freemotionOffset;
        this.algorithmVersion = algorithmVersion;
        this.connectRssi = connectRssi;
        this.disconnectRssi = disconnectRssi;
        this.reconnectionTimeout = reconnectionTimeout;
    }

    public String getAlgorithmVersion() {
        return algorithmVersion;
    }

    public Integer getConnectRssi() {
        return connectRssi;
    }

    public float getDeltaMinMaxRssi() {
        return deltaMinMaxRssi;
    }

    public Integer getDisconnectRssi() {
        return disconnectRssi;
    }

    public Integer getFreemotionOffset() {
        return freemotionOffset;
    }

    public Integer getMsExpiredBeacon() {
        return msExpiredBeacon;
    }

    public Integer getPhoneCategoryId() {
        return phoneCategoryId;
    }

    public Integer getPocketOffset() {
        return pocketOffset;
    }

    public Integer getReconnectionTimeout() {
        return reconnectionTimeout;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Integer getSmoothingParameterResult() {
        return smoothingParameterResult;
    }

    public Integer getSmoothingParameterRssi() {
        return smoothingParameterRssi;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public float getTrendBandWidth() {
        return trendBandWidth;
    }

    public Integer getV2Offset() {
        return v2Offset;
    }

    /**
     * Unboxing happens on assignment, so passing null throws NullPointerException, whereas the
     * other Integer setters accept null.
     */
    public void setAlgorithmParameterId(Integer algorithmParameterId) {
        this.algorithmParameterId = algorithmParameterId;
    }

    public void setAlgorithmVersion(String algorithmVersion) {
        this.algorithmVersion = algorithmVersion;
    }

    public void setConnectRssi(Integer connectRssi) {
        this.connectRssi = connectRssi;
    }

    public void setDeltaMinMaxRssi(float deltaMinMaxRssi) {
        this.deltaMinMaxRssi = deltaMinMaxRssi;
    }

    public void setDisconnectRssi(Integer disconnectRssi) {
        this.disconnectRssi = disconnectRssi;
    }

    public void setFreemotionOffset(Integer freemotionOffset) {
        this.freemotionOffset = freemotionOffset;
    }

    public void setMsExpiredBeacon(Integer msExpiredBeacon) {
        this.msExpiredBeacon = msExpiredBeacon;
    }

    public void setPhoneCategoryId(Integer phoneCategoryId) {
        this.phoneCategoryId = phoneCategoryId;
    }

    public void setPocketOffset(Integer pocketOffset) {
        this.pocketOffset = pocketOffset;
    }

    public void setReconnectionTimeout(Integer reconnectionTimeout) {
        this.reconnectionTimeout = reconnectionTimeout;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSmoothingParameterResult(Integer smoothingParameterResult) {
        this.smoothingParameterResult = smoothingParameterResult;
    }

    public void setSmoothingParameterRssi(Integer smoothingParameterRssi) {
        this.smoothingParameterRssi = smoothingParameterRssi;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    /**
     * The Integer is unboxed and widened to float, so a null argument throws NullPointerException.
     */
    public void setTrendBandWidth(Integer trendBandWidth) {
        this.trendBandWidth = trendBandWidth;
    }

    public void setV2Offset(Integer v2Offset) {
        this.v2Offset = v2Offset;
    }

    /**
     * Pairs follow the field declaration order, and primitives appear as numbers. For example,
     * after the ten-argument constructor, algorithmParameterId shows as the passed value while
     * deltaMinMaxRssi shows 0.0.
     */
    @Override
    public String toString() {
        return LogMessageBuilder
                .of(" - PassageDto:\tsessionId:\t").append(sessionId)
                .append("\tphoneCategoryId:\t").append(phoneCategoryId)
                .append("\talgorithmParameterId\t").append(algorithmParameterId)
                .append("\tv2Offset\t").append(v2Offset)
                .append("\tdeltaMinMaxRssi\t").append(deltaMinMaxRssi)
                .append("\tmsExpiredBeacon\t").append(msExpiredBeacon)
                .append("\tsmoothingParameterResult\t").append(smoothingParameterResult)
                .append("\tsmoothingParameterRssi\t").append(smoothingParameterRssi)
                .append("\tthreshold\t").append(threshold)
                .append("\tfreemotionOffset\t").append(freemotionOffset)
                .append("\tpocketOffset\t").append(pocketOffset)
                .append("\ttrendBandwidth\t").append(trendBandWidth)
                .append("\talgorithmVersion\t").append(algorithmVersion)
                .append("\tconnectRssi\t").append(connectRssi)
                .append("\tdisconnectRssi\t").append(disconnectRssi)
                .append("\treconnectionTimeout\t").append(reconnectionTimeout)
                .toString();
    }
}
