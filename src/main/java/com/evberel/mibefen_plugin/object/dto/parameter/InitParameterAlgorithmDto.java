/*
 * A data holder for numeric tuning values, an id and a version string. Gson fills it by the
 * SerializedName keys and callers read it back through getters. Fields are public and the
 * accessors read and write them directly, so a change through either path is seen through the
 * other, with no checks or range limits. The class has only the implicit no-argument constructor,
 * so each instance starts with the field initialisers until a payload or a setter replaces them.
 */
package com.evberel.mibefen_plugin.object.dto.parameter;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Parameter set for the gate detection algorithm, read from JSON with Gson.
 * Field initialisers act as defaults, since Gson keeps them for keys absent from the payload when
 * the no-argument construction path runs.
 */
public class InitParameterAlgorithmDto implements Serializable {
    /**
     * A missing algorithmParameterId key leaves this at -1.
     */
    @SerializedName("algorithmParameterId")
    public long algorithmParameterId = -1;

    /**
     * Has no initialiser and no setter, so version is null unless the payload has the key, and
     * afterwards only a direct field write can change it.
     */
    @SerializedName("version")
    public String version;

    @SerializedName("v2Offset")
    public int v2Offset = 12;

    /**
     * Has no initialiser, so a missing key leaves 0. That differs from v2Offset, which falls back
     * to 12.
     */
    @SerializedName("freeMotionV3Offset")
    public int freeMotionV3Offset;

    @SerializedName("deltaMinMaxRssi")
    public float deltaMinMaxRssi = -56f;

    @SerializedName("msExpiredBeacon")
    public int msExpiredBeacon = 1000;

    /**
     * The JSON key has a lowercase p (smoothingparameterRssi), as does smoothingparameterResult
     * below. Payload keys must use that spelling, not the Java field names.
     */
    @SerializedName("smoothingparameterRssi")
    public int smoothingParameterRssi = 10;

    @SerializedName("smoothingparameterResult")
    public int smoothingParameterResult = 1;

    @SerializedName("threshold")
    public int threshold = 997;

    @SerializedName("pocketOffset")
    public int pocketOffset = 2;

    /**
     * The explicit 0f is the same value a float gets with no initialiser, so a missing key and a
     * key sent as 0 give the same result.
     */
    @SerializedName("trendBandwidth")
    public float trendBandwidth = 0f;

    public long getAlgorithmParameterId() {
        return algorithmParameterId;
    }

    public float getDeltaMinMaxRssi() {
        return deltaMinMaxRssi;
    }

    public int getFreeMotionV3Offset() {
        return freeMotionV3Offset;
    }

    public int getMsExpiredBeacon() {
        return msExpiredBeacon;
    }

    public int getPocketOffset() {
        return pocketOffset;
    }

    public int getSmoothingParameterResult() {
        return smoothingParameterResult;
    }

    public int getSmoothingParameterRssi() {
        return smoothingParameterRssi;
    }

    public int getThreshold() {
        return threshold;
    }

    public float getTrendBandwidth() {
        return trendBandwidth;
    }

    public int getV2Offset() {
        return v2Offset;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Each setter stores its argument as given, with no validation. Of all the fields, only
     * version has no setter.
     */
    public void setAlgorithmParameterId(long algorithmParameterId) {
        this.algorithmParameterId = algorithmParameterId;
    }

    public void setDeltaMinMaxRssi(float deltaMinMaxRssi) {
        this.deltaMinMaxRssi = deltaMinMaxRssi;
    }

    public void setFreeMotionV3Offset(int freeMotionV3Offset) {
        this.freeMotionV3Offset = freeMotionV3Offset;
    }

    public void setMsExpiredBeacon(int msExpiredBeacon) {
        this.msExpiredBeacon = msExpiredBeacon;
    }

    public void setPocketOffset(int pocketOffset) {
        this.pocketOffset = pocketOffset;
    }

    public void setSmoothingParameterResult(int smoothingParameterResult) {
        this.smoothingParameterResult = smoothingParameterResult;
    }

    public void setSmoothingParameterRssi(int smoothingParameterRssi) {
        this.smoothingParameterRssi = smoothingParameterRssi;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public void setTrendBandwidth(float trendBandwidth) {
        this.trendBandwidth = trendBandwidth;
    }

    public void setV2Offset(int v2Offset) {
        this.v2Offset = v2Offset;
    }
}
