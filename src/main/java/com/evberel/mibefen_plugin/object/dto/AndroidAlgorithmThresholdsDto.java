/*
 * Holds algorithm tuning values as public fields with built-in defaults, so a new instance is
 * usable without any loaded data. Fields can be read through getters or directly. The boolean
 * constructor changes only isSupported and keeps every other default.
 */
package com.evberel.mibefen_plugin.object.dto;

public class AndroidAlgorithmThresholdsDto {
    public long id = -1L;
    
    public int threshold = 113;
    
    public int v2Offset = 12;
    
    public int smoothingParameterRssi = 5;
    
    public int smoothingParameterResult = 5;
    
    public int millisecondsForBeaconToExpire = 1000;
    
    public float deltaRssiMinAndMax = 0.65f;
    
    public boolean isTestEnvironment = false;
    
    public float trendBandwidth = 0.8f;
    
    public String algoVersion = "2.7";
    
    public boolean isSupported = true;

    public AndroidAlgorithmThresholdsDto() {
    }
    
    /**
     * For example, new AndroidAlgorithmThresholdsDto(false) is unsupported yet still has threshold
     * 113, offset 12 and algoVersion "2.7".
     */
    public AndroidAlgorithmThresholdsDto(boolean isSupported) {
        this.isSupported = isSupported;
    }
    
    public float getDeltaRssiMinAndMax() {
        return deltaRssiMinAndMax;
    }
    
    public long getId() {
        return id;
    }
    
    public int getMillisecondsForBeaconToExpire() {
        return millisecondsForBeaconToExpire;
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
    
    public boolean isSupported() {
        return isSupported;
    }
    
    public void setSupported(boolean supported) {
        isSupported = supported;
    }
}
