/*
 * Declares device and environment checks that take a Context, plus an offline flag that can be
 * read or set directly, and a network observer with start and stop calls.
 */
package com.evberel.mibefen_plugin.service;

import android.content.Context;

import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;

public interface SystemCheckService {
    boolean isPluginDeprecated(InitParameterDto initParameterDto, Context context);

    boolean isMibeFenToken(String gateId, Context context);

    boolean isHardwareOk(Context context);

    boolean isBatteryOk(Context context);

    boolean isOffline();

    void initNetworkObserver(Context context);

    void shutdownNetworkObserver();

    void setIsOffline(boolean isOffline);
}
