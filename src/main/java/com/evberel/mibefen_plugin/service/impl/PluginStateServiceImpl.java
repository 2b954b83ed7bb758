package com.evberel.mibefen_plugin.service.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.GatewayVersion;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterCompanyDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.evberel.mibefen_plugin.service.PluginStateService;

import app.beacon.GateConnection;
import app.log.Logger;
import app.network.AlgorithmThresholdsTask;
import app.network.LogLevelTask;
import app.network.PhoneSupportedTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * The plugin's shared state: current ticket and session, thresholds from the backend (cached on
 * disk through PersistenceServiceImpl), backend base URL, BLE settings and host app facts.
 */
public class PluginStateServiceImpl implements PluginStateService {

    /**
     * One instance per process, created on the first getInstance call; every piece of plugin state
     * lives in it.
     */
    private static PluginStateServiceImpl instance;

    private final Logger logger = Logger.getLogger("PluginStateServiceImpl");

    private MibeFenTicket currentTicket;
    private String sessionId;
    private boolean skiingState;
    private String pluginIdentifier;
    private NotificationContents notificationContents;
    private InitParameterDto thresholds;
    private String mfBaseUrl;
    private boolean useBleForTicketSending;
    private boolean useMlAlgorithm = true;
    private boolean phoneNotSupported;
    private GateConnection currentGateToOpen;
    /**
     * Epoch milliseconds until which gate access counts as recently triggered; 0 means it is not
     * triggered.
     */
    private long gateAccessTriggeredUntil;

    public static PluginStateServiceImpl getInstance() {
        if (instance == null) {
            instance = new PluginStateServiceImpl();
        }
        return instance;
    }

    /**
     * Asks the backend whether this phone model is supported, with the access token. A phone the
     * backend has already refused (setIsPhoneNotSupported) stays unsupported.
     */
    @Override
    public boolean isPhoneSupported(String token) {
        // Once setIsPhoneNotSupported has run, the backend is never asked again. Nothing in this
        // class clears the flag.
        if (phoneNotSupported) {
            return false;
        }
        try {
            // get() waits for the task's result, so the calling thread blocks for the whole
            // request.
            return new PhoneSupportedTask(token).execute().get();
        } catch (ExecutionException | InterruptedException e) {
            // the task itself treats a failed request as supported
            logger.e("isPhoneSupported() - check failed.", e);
            return true;
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Starts a session for the ticket, then fetches the thresholds for it.
     */
    @Override
    public void setSkiingState(MibeFenTicket ticket, String sessionId, boolean skiingState) {
        this.currentTicket = ticket;
        this.sessionId = sessionId;
        this.skiingState = skiingState;
        // This waits for two backend calls, so starting a session blocks the caller just as long.
        setAlgorithmThresholds();
    }

    @Override
    public void clearSkiingState() {
        this.currentTicket = null;
        this.sessionId = null;
        this.skiingState = false;
        // The gate-access window, the thresholds and the log level are kept, so a cooldown set
        // during the session still runs after it.
        this.currentGateToOpen = null;
    }

    @Override
    public void resetGateAccessRecentlyTriggered() {
        gateAccessTriggeredUntil = 0;
    }

    @Override
    public MibeFenTicket getCurrentTicket() {
        return currentTicket;
    }

    @Override
    public String getCurrentTicketId() {
        return currentTicket == null ? null : currentTicket.getBarcode();
    }

    @Override
    public String getCurrentTicketPSNR() {
        return currentTicket == null ? null : currentTicket.getPsnr();
    }

    @Override
    public List<String> getCurrentTicketCIDs() {
        // Gives an empty list instead of null, so callers can use contains directly. Otherwise the
        // ticket's own list is returned as it is.
        if (currentTicket == null || currentTicket.getValidInCompanyIds() == null) {
            return new ArrayList<>();
        }
        return currentTicket.getValidInCompanyIds();
    }

    /**
     * The installation's id, kept in the cache folder across runs.
     */
    @Override
    public String getPluginIdentifier() {
        // The id is kept once read. If storage returns null, the next call reads storage again.
        if (pluginIdentifier == null) {
            pluginIdentifier = PersistenceServiceImpl.getInstance().getUUID();
        }
        return pluginIdentifier;
    }

    @Override
    public void setCurrentGateToOpen(GateConnection gateConnection) {
        this.currentGateToOpen = gateConnection;
    }

    @Override
    public GateConnection getCurrentGateToOpen(String debugMessage, String tag) {
        logger.d(tag + " " + debugMessage + " - current gate to open: " + (currentGateToOpen == null ? "none" : currentGateToOpen.getDeviceId()));
        return currentGateToOpen;
    }

    @Override
    public void setUseMlAlgorithm(boolean isMlAlgorithm) {
        this.useMlAlgorithm = isMlAlgorithm;
    }

    @Override
    public boolean isUsingMlAlgorithm() {
        return useMlAlgorithm;
    }

    @Override
    public String getMfBaseUrl() {
        return mfBaseUrl;
    }

    @Override
    public void setMfBaseUrl(String mfBaseUrl) {
        this.mfBaseUrl = mfBaseUrl;
    }

    @Override
    public void setGateAccessRecentlyTriggered(Duration duration) {
        // For example, a 5 s duration at time 1000 ms gives 6000. Access then counts as recent up
        // to 5999 ms.
        gateAccessTriggeredUntil = System.currentTimeMillis() + duration.toMillis();
    }

    @Override
    public boolean gateAccessRecentlyTriggered() {
        // The comparison is strict, so at exactly the deadline access is no longer recent. After a
        // reset to 0 this is false.
        return System.currentTimeMillis() < gateAccessTriggeredUntil;
    }

    /**
     * The last thresholds fetched, else the ones cached on disk, else the defaults; never null.
     */
    @Override
    public InitParameterDto getThresholds(Context... context) {
        // Storage is read only while nothing is held in memory. The context arguments are not
        // used.
        if (thresholds == null) {
            thresholds = PersistenceServiceImpl.getInstance().getFromStorage();
        }
        return thresholds;
    }

    public InitParameterDto getThresholds() {
        return getThresholds(new Context[0]);
    }

    @Override
    public String getThresholdForLog() {
        return String.valueOf(getThresholds().getAlgorithmParameter().getThreshold());
    }

    @Override
    public boolean isInCurrentCompanyIds(String currentCompanyId) {
        return getCurrentTicketCIDs().contains(currentCompanyId);
    }

    /**
     * Fetches the thresholds and the log level from the backend, keeps them and caches them on
     * disk. On failure the task falls back to the cached ones.
     */
    @Override
    public void setAlgorithmThresholds() {
        try {
            // A result that is not an InitParameterDto, null included, leaves both the held and
            // the cached thresholds as they were.
            Object result = new AlgorithmThresholdsTask().execute().get();
            if (result instanceof InitParameterDto) {
                InitParameterDto fetched = (InitParameterDto) result;
                thresholds = fetched;
                // The log level is fetched only after the thresholds succeed. It is set on the
                // same object before persisting, so the cache holds both.
                Object level = new LogLevelTask().execute().get();
                if (level != null) {
                    // valueOf throws IllegalArgumentException for an unknown name. It is caught
                    // below, and the new thresholds are then in memory but not persisted.
                    fetched.logLevel = LogLevel.valueOf(level.toString());
                }
                PersistenceServiceImpl.getInstance().persistToStorage(fetched);
            }
        } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
            logger.e("setAlgorithmThresholds() - fetching thresholds failed.", e);
        }
    }

    @Override
    public String getAlgorithmImplementationVersion() {
        return "3.9.5";
    }

    /**
     * Vibration is wanted while a ticket is active.
     */
    @Override
    public boolean shouldVibrate() {
        return currentTicket != null;
    }

    @Override
    public void setNotificationContents(NotificationContents notificationContents) {
        this.notificationContents = notificationContents;
    }

    /** The contents set, else the default contents, which are kept from then on. */
    @Override
    public NotificationContents getNotificationContents() {
        if (notificationContents == null) {
            notificationContents = new NotificationContents();
        }
        return notificationContents;
    }

    /**
     * The gateway of the company of the gate to open, as the backend names it; the old URL when
     * none is known.
     */
    @Override
    public String getGatewayUrl(String oldurl) {
        InitParameterCompanyDto company = companyOfGateToOpen();
        // Also falls back to oldurl when the matching company has no gateway.
        return company == null || company.getGateway() == null ? oldurl : company.getGateway();
    }

    /**
     * No gateway credentials come from the backend.
     */
    @Override
    public String getGatewayBasicAuthCredentials() {
        return null;
    }

    @Override
    public void setUseBleForTicketSending(boolean useBleForMibeFen) {
        this.useBleForTicketSending = useBleForMibeFen;
    }

    @Override
    public boolean isUseBleForTicketSending() {
        return useBleForTicketSending;
    }

    @Override
    public void setIsPhoneNotSupported() {
        this.phoneNotSupported = true;
    }

    /**
     * No gateway version is known (none is sent by the backend).
     */
    @Override
    public GatewayVersion getGatewayVersion(String gatewayId) {
        return null;
    }

    /**
     * The host app's name as the package manager labels it.
     */
    @Override
    public String getPackageManagerString() {
        Context context = MibeFenPlugin.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Override
    public boolean isGatewayVersionKnown(String gatewayId) {
        // getGatewayVersion here always returns null, so this is always false.
        return getGatewayVersion(gatewayId) != null;
    }

    @Override
    public String getGatewayAuthCredentials() {
        return null;
    }

    @Override
    public String getDefaultLocaleString() {
        return Locale.getDefault().toString();
    }

    @Override
    public String getHostAppVersion() {
        Context context = MibeFenPlugin.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An empty string, not null, when the package cannot be found.
            return "";
        }
    }

    private InitParameterCompanyDto companyOfGateToOpen() {
        if (currentGateToOpen == null) {
            return null;
        }
        for (InitParameterCompanyDto company : getThresholds().getCompanies()) {
            // Ids are compared as strings. Company id 42 matches the gate's "42" but not "042".
            if (String.valueOf(company.getId()).equals(currentGateToOpen.getCompanyId())) {
                return company;
            }
        }
        return null;
    }
}
