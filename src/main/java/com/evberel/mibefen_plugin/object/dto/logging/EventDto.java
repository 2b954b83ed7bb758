/*
 * Carries one log event with host app, plugin, OS and device context, optionally tied to a gate
 * and session. The short constructor sets only the descriptive fields. It leaves gate company id,
 * gate type and session id null, gate device id 0 and both flags false; the long constructor sets
 * everything. The level is kept as its enum name in a String and turned back into LogLevel by
 * getLevel. toString renders the stored fields as tab-separated label and value pairs.
 */
package com.evberel.mibefen_plugin.object.dto.logging;

import com.evberel.mibefen_plugin.enums.GateType;
import com.evberel.mibefen_plugin.enums.LogLevel;

public class EventDto {
    private String hostApp;
    
    private String hostAppVersion;
    
    private String pluginVersion;
    
    private String osVersion;
    
    private String locale;
    
    /**
     * Holds LogLevel.name(); both constructors and setLevel call name() on the argument, so a null
     * level throws NullPointerException there.
     */
    private String level;
    
    private String message;
    
    /**
     * A wrapper, so an unknown battery level can stay null, unlike the primitive timestamp, which
     * defaults to 0.
     */
    private Integer batteryPercentage;
    
    
    /**
     * Stored as given; no clock is read here, so callers supply the event time.
     */
    private long timestamp;
    
    private boolean peripheralEnabled;
    
    private boolean screenOn;
    
    private Integer gateCompanyId;
    
    /**
     * Primitive long, so it is 0 rather than null when not given.
     */
    private long gateDeviceId;
    
    private GateType gateType;
    
    private String sessionId;
    
    /**
     * Every field starts at its default, level included as null, so getLevel fails until setLevel
     * is called.
     */
    public EventDto() {
    }
    
    public EventDto(String hostApp, String hostAppVersion, String pluginVersion, String osVersion, String locale,
            LogLevel level, String message, Integer batteryPercentage, long timestamp) {
        this.hostApp = hostApp;
        this.hostAppVersion = hostAppVersion;
        this.pluginVersion = pluginVersion;
        this.osVersion = osVersion;
        this.locale = locale;
        this.level = level.name();
        this.message = message;
        this.batteryPercentage = batteryPercentage;
        this.timestamp = timestamp;
    }
    
    public EventDto(String hostApp, String hostAppVersion, String pluginVersion, String osVersion, String locale,
            LogLevel level, String message, Integer batteryPercentage, long timestamp, Integer gateCompanyId,
            long gateDeviceId, GateType gateType, String sessionId, boolean peripheralEnabled, boolean screenOn) {
        this.hostApp = hostApp;
        this.hostAppVersion = hostAppVersion;
        this.pluginVersion = pluginVersion;
        this.osVersion = osVersion;
        this.locale = locale;
        this.level = level.name();
        this.message = message;
        this.batteryPercentage = batteryPercentage;
        this.timestamp = timestamp;
        this.gateCompanyId = gateCompanyId;
        this.gateDeviceId = gateDeviceId;
        this.gateType = gateType;
        this.sessionId = sessionId;
        this.peripheralEnabled = peripheralEnabled;
        this.screenOn = screenOn;
    }
    
    public Integer getBatteryPercentage() {
        return batteryPercentage;
    }
    
    public Integer getGateCompanyId() {
        return gateCompanyId;
    }
    
    public long getGateDeviceId() {
        return gateDeviceId;
    }
    
    public GateType getGateType() {
        return gateType;
    }
    
    public String getHostApp() {
        return hostApp;
    }
    
    public String getHostAppVersion() {
        return hostAppVersion;
    }
    
    /**
     * Looks up the enum by the stored name: a null name throws NullPointerException and a name
     * that matches no constant throws IllegalArgumentException.
     */
    public LogLevel getLevel() {
        return LogLevel.valueOf(level);
    }
    
    public String getLocale() {
        return locale;
    }
    
    public String getMessage() {
        return message;
    }
    
    public String getOsVersion() {
        return osVersion;
    }
    
    public String getPluginVersion() {
        return pluginVersion;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public boolean isPeripheralEnabled() {
        return peripheralEnabled;
    }
    
    public boolean isScreenOn() {
        return screenOn;
    }
    
    public void setBatteryPercentage(Integer batteryPercentage) {
        this.batteryPercentage = batteryPercentage;
    }
    
    public void setGateCompanyId(Integer gateCompanyId) {
        this.gateCompanyId = gateCompanyId;
    }
    
    /**
     * Takes an Integer that is unboxed and widened into the long field, so null throws
     * NullPointerException and only int-range ids fit through this setter.
     */
    public void setGateDeviceId(Integer gateDeviceId) {
        this.gateDeviceId = gateDeviceId;
    }
    
    public void setGateType(GateType gateType) {
        this.gateType = gateType;
    }
    
    public void setHostApp(String hostApp) {
        this.hostApp = hostApp;
    }
    
    public void setHostAppVersion(String hostAppVersion) {
        this.hostAppVersion = hostAppVersion;
    }
    
    public void setLevel(LogLevel level) {
        this.level = level.name();
    }
    
    public void setLocale(String locale) {
        this.locale = locale;
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }
    
    public void setPeripheralEnabled(boolean peripheralEnabled) {
        this.peripheralEnabled = peripheralEnabled;
    }
    
    public void setPluginVersion(String pluginVersion) {
        this.pluginVersion = pluginVersion;
    }
    
    public void setScreenOn(boolean screenOn) {
        this.screenOn = screenOn;
    }
    
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    /**
     * The level appears right after the prefix with no label, and every other value follows its
     * own label, as in " - EventDto:", tab, level, tab, "hostApp:", tab, app. The line splits
     * cleanly on tabs only while no value contains one.
     */
    @Override
    public String toString() {
        return " - EventDto:" +
                "\t" + level +
                "\t" + "hostApp:" +
                "\t" + hostApp +
                "\t" + "hostAppVersion:" +
                "\t" + hostAppVersion +
                "\t" + "pluginVersion:" +
                "\t" + pluginVersion +
                "\t" + "osVersion:" +
                "\t" + osVersion +
                "\t" + "locale:" +
                "\t" + locale +
                "\t" + "message:" +
                "\t" + message +
                "\t" + "batteryPercentage:" + "\t" + batteryPercentage +
                "\t" + "timestamp:" + "\t" + timestamp +
                "\t" + "gateCompanyId:" + "\t" + gateCompanyId +
                "\t" + "gateDeviceId:" + "\t" + gateDeviceId +
                "\t" + "gateType:" + "\t" + gateType +
                "\t" + "sessionId:" + "\t" + sessionId +
                "\t" + "peripheralEnabled:" + "\t" + peripheralEnabled +
                "\t" + "screenOn:" + "\t" + screenOn;
    }
}
