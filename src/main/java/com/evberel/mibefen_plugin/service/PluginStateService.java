/*
 * Declares the plugin's runtime state behind one interface: the current ticket and session, the
 * gate chosen to open, the algorithm choice and its thresholds, gateway URLs and credentials,
 * notification contents, and device and host facts. Most values come as a setter and a query pair,
 * so callers reach shared state through these calls rather than holding their own copies.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

import com.evberel.mibefen_plugin.enums.GatewayVersion;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

import app.beacon.GateConnection;

import java.time.Duration;
import java.util.List;

public interface PluginStateService {
    boolean isPhoneSupported(String token);

    String getSessionId();

    /**
     * Sets the ticket, the session id and the skiing flag in one call. clearSkiingState is the
     * counterpart and takes no arguments.
     */
    void setSkiingState(MibeFenTicket ticket, String sessionId, boolean skiingState);

    void clearSkiingState();

    void resetGateAccessRecentlyTriggered();

    MibeFenTicket getCurrentTicket();

    String getCurrentTicketId();

    String getCurrentTicketPSNR();

    List<String> getCurrentTicketCIDs();

    String getPluginIdentifier();

    void setCurrentGateToOpen(GateConnection gateConnection);

    /**
     * Each read passes a debug message and a tag along with the lookup, so callers name themselves
     * every time they ask.
     */
    GateConnection getCurrentGateToOpen(String debugMessage, String tag);

    void setUseMlAlgorithm(boolean isMlAlgorithm);

    boolean isUsingMlAlgorithm();

    String getMfBaseUrl();

    void setMfBaseUrl(String mfBaseUrl);

    /**
     * The setter takes a Duration and the check takes no argument, so any time window must be
     * fixed when the flag is set.
     */
    void setGateAccessRecentlyTriggered(Duration duration);

    boolean gateAccessRecentlyTriggered();

    /**
     * Context is varargs, so the call compiles with no context at all.
     */
    InitParameterDto getThresholds(Context... context);

    String getThresholdForLog();

    boolean isInCurrentCompanyIds(String currentCompanyId);

    void setAlgorithmThresholds();

    String getAlgorithmImplementationVersion();

    boolean shouldVibrate();

    void setNotificationContents(final NotificationContents notificationContents);

    NotificationContents getNotificationContents();

    String getGatewayUrl(String oldurl);

    String getGatewayBasicAuthCredentials();

    void setUseBleForTicketSending(final boolean useBleForMibeFen);

    boolean isUseBleForTicketSending();

    /**
     * Takes no argument, so it can only mark the phone as unsupported. isPhoneSupported is the
     * query and takes a token.
     */
    void setIsPhoneNotSupported();

    GatewayVersion getGatewayVersion(String gatewayId);

    String getPackageManagerString();

    boolean isGatewayVersionKnown(String gatewayId);

    String getGatewayAuthCredentials();

    String getDefaultLocaleString();

    String getHostAppVersion();
}
