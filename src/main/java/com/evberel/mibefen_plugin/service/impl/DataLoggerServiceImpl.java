/*
 * Collects diagnostic log records from across the plugin and ships them in batches. Each public
 * send method checks the configured log level, calls setupServices to refresh the shared fields
 * (phone details, current ticket, screen and peripheral flags), and builds an EventDto. It then
 * adds, for most kinds of record, a SessionDto and TicketDto from PluginStateService and appends a
 * LogDto to logDtoQueue; errors go to errorDtoQueue instead. A single-thread scheduler started by
 * the private constructor drains both queues through DataLogTask every few seconds while the
 * device is online. An exception while building a record is caught and logged, so that record is
 * dropped and the caller never sees the failure.
 */
package com.evberel.mibefen_plugin.service.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.enums.InfoEvent;
import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.Loggable;
import com.evberel.mibefen_plugin.enums.OsType;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.dto.logging.ConnectionDto;
import com.evberel.mibefen_plugin.object.dto.logging.ErrorDto;
import com.evberel.mibefen_plugin.object.dto.logging.EventDto;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.evberel.mibefen_plugin.object.dto.logging.PhoneDto;
import com.evberel.mibefen_plugin.object.dto.logging.SessionDto;
import com.evberel.mibefen_plugin.object.dto.logging.TicketDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterCompanyDto;
import com.evberel.mibefen_plugin.service.DataLoggerService;
import com.evberel.mibefen_plugin.service.PluginStateService;

import app.beacon.GateConnection;

import app.network.DataLogTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.Logger;

public class DataLoggerServiceImpl implements DataLoggerService {
    private static final String TAG = "DataLoggerServiceImpl";

    /**
     * Placeholder that formatAlgorithmVersionString writes for a version part that is null or
     * empty.
     */
    private static final String STATIC_UNSET_STRING = "-";
    /**
     * Delay between the end of one doLog run and the start of the next, not a fixed rate.
     */
    private static final int LOG_INTERVAL_SECONDS = 5;

    /**
     * Fetched when the instance is built; setupServices and sendDataLogPassage fetch it again
     * whenever it is null.
     */
    private PluginStateService pluginStateService = PluginStateServiceImpl.getInstance();
    private final Logger logger = Logger.getLogger(TAG);
    private static DataLoggerServiceImpl instance;

    /**
     * Set by setupServices only when the current ticket is non-null; otherwise it keeps its
     * previous value.
     */
    private TicketDto ticketDto;
    /**
     * These four fields are overwritten by setupServices at the start of each send call and read
     * right after, while that call builds its record.
     */
    private PhoneDto phoneDto;
    private MibeFenTicket ticket;
    private boolean isPeripheralEnabled;
    private boolean isScreenOn;

    /**
     * Each add takes the list's own lock, and doLog holds that same lock while copying and
     * clearing. A record added during a flush therefore lands either in the batch being sent or in
     * the next one, never between the copy and the clear.
     */
    private final List<LogDto> logDtoQueue = Collections.synchronizedList(new ArrayList<LogDto>());
    private final List<ErrorDto> errorDtoQueue = Collections.synchronizedList(new ArrayList<ErrorDto>());

    /**
     * Builds its event directly rather than through getEventDtoEvent. It names the host app by its
     * label from PackageManager and uses the wider passage session with smoothing, pocket and
     * trend parameters. The ticket comes from setupServices. A non-numeric company id makes
     * Integer.parseInt throw; the catch below logs this and nothing is queued.
     */
    @Override
    public void sendDataLogPassage(GateConnection gateConnection, String additionalMessage, int passageType) {
        LogLevel logLevel = LogLevel.INFO;
        // Records above the configured level are discarded before any device or state lookups are
        // made.
        if (!checkLogLevel(logLevel)) {
            return;
        }

        try {
            setupServices();

            if (pluginStateService == null) {
                pluginStateService = PluginStateServiceImpl.getInstance();
            }

            EventDto eventDto = new EventDto(MibeFenPlugin.getContext().getApplicationInfo().loadLabel(MibeFenPlugin.getContext().getPackageManager()).toString(), pluginStateService.getHostAppVersion(), "3.9.5", Build.VERSION.RELEASE, pluginStateService.getDefaultLocaleString(), logLevel, additionalMessage, (int) getBatteryPercentage(MibeFenPlugin.getContext()),
                    System.currentTimeMillis(), Integer.parseInt(gateConnection.getCompanyId()), gateConnection.getDeviceIdLong(), gateConnection.gateType, pluginStateService.getSessionId(), isPeripheralEnabled, isScreenOn);

            LogDto logDto = new LogDto(phoneDto, getSessionDtoForPassage(), eventDto);

            if(ticket != null){
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }

            addToQueue(logDto);

        } catch (Exception e) {
            logger.log("sendDataLogPassage() failed", e);
        }
    }

    /**
     * Private, so the only instance comes from getInstance; nothing in this class shuts the
     * scheduler down.
     */
    private DataLoggerServiceImpl() {

        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run happens immediately. With a fixed delay, a slow run pushes the next one
        // back instead of overlapping it. A failed run is logged, so later runs still happen.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                doLog();
            } catch (RuntimeException e) {
                logger.log("doLog() failed", e);
            }
        }, 0, LOG_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void addToQueue(ErrorDto errorDto) {
        errorDtoQueue.add(errorDto);
    }

    private void addToQueue(LogDto logDto) {
        logDtoQueue.add(logDto);
    }

    /**
     * A level passes when its enum ordinal is at most the configured one's. For example, with a
     * configured ordinal of 2, levels with ordinals 0 to 2 are logged and ordinal 3 is dropped.
     */
    private boolean checkLogLevel(LogLevel logLevel) {
        // logging stays active unless a log level has been configured
        if (pluginStateService.getThresholds().logLevel != null) {
            return logLevel.ordinal() <= this.pluginStateService.getThresholds().getLogLevel().ordinal();
        }
        return true;
    }

    /**
     * When offline it returns with both queues untouched, so records pile up and go out together
     * on the first online run.
     */
    private void doLog() {
        if (SystemCheckServiceImpl.getInstance().isOffline()) {
            return;
        }

        synchronized (logDtoQueue) {
            if (logDtoQueue.size() > 0) {
                // The task gets a copy because clear() on the next line empties the queue itself.
                // All pending log records travel in one task.
                new DataLogTask(new ArrayList<>(logDtoQueue), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                logDtoQueue.clear();
            }
        }

        synchronized (errorDtoQueue) {
            if (errorDtoQueue.size() > 0) {
                // Iteration needs this explicit lock, since a synchronized list only guards single
                // calls. Each error is sent in its own task.
                for (ErrorDto errorDto : errorDtoQueue) {
                    new DataLogTask(null, errorDto).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                errorDtoQueue.clear();
            }
        }
    }

    /**
     * Joins the two versions as "algorithm (plugin)". For example, ("2.1", null) gives "2.1 (-)"
     * and (null, "") gives "- (-)".
     */
    private String formatAlgorithmVersionString(String algorithmVersion, String pluginVersion) {
        StringBuilder sb = new StringBuilder();
        if (algorithmVersion != null && !algorithmVersion.isEmpty()) {
            sb.append(algorithmVersion);
        } else {
            sb.append(STATIC_UNSET_STRING);
        }

        sb.append(" (");

        if (pluginVersion != null && !pluginVersion.isEmpty()) {
            sb.append(pluginVersion);
        } else {
            sb.append(STATIC_UNSET_STRING);
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * A null context yields 100 so the event still gets a value. Otherwise it returns
     * BatteryManager's capacity property, a whole percentage that callers cast to int.
     */
    private double getBatteryPercentage(Context context) {
        if (context == null)
            return 100;
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Only the first string is used as the message; with none, the message is "No message". This
     * basic event carries no gate, session or flag fields.
     */
    private EventDto getEventDto(LogLevel logLevel, String... args) {

        EventDto result;

        if (args.length < 1) {
            result = new EventDto(pluginStateService.getPackageManagerString(), pluginStateService.getHostAppVersion(), "3.9.5", Build.VERSION.RELEASE, pluginStateService.getDefaultLocaleString(), logLevel, "No message", (int) getBatteryPercentage(MibeFenPlugin.getContext()), System.currentTimeMillis());
        } else {
            result = new EventDto(pluginStateService.getPackageManagerString(), pluginStateService.getHostAppVersion(), "3.9.5", Build.VERSION.RELEASE, pluginStateService.getDefaultLocaleString(), logLevel, args[0], (int) getBatteryPercentage(MibeFenPlugin.getContext()), System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Only the first gate connection is read; when it is absent or null, the event falls back to
     * getEventDto with the same message. A non-numeric company id throws, and the calling method's
     * catch drops the record.
     */
    private EventDto getEventDtoEvent(LogLevel logLevel, String message, GateConnection... gateConnection) {
        EventDto result;

        if (gateConnection.length > 0 && gateConnection[0] != null) {
            result = new EventDto(pluginStateService.getPackageManagerString(), pluginStateService.getHostAppVersion(), "3.9.5", Build.VERSION.RELEASE, pluginStateService.getDefaultLocaleString(), logLevel, message, (int) getBatteryPercentage(MibeFenPlugin.getContext()), System.currentTimeMillis(), Integer.parseInt(gateConnection[0].getCompanyId()), gateConnection[0].getDeviceIdLong(), gateConnection[0].gateType, pluginStateService.getSessionId(), isPeripheralEnabled, isScreenOn);
        } else {
            result = getEventDto(logLevel, message);
        }

        return result;
    }

    /**
     * Lazily created; synchronized, so concurrent first calls share one instance and its scheduler.
     */
    public static synchronized DataLoggerServiceImpl getInstance() {
        if (instance == null) {
            instance = new DataLoggerServiceImpl();
        }
        return instance;
    }

    /**
     * Reports the screen as on when PowerManager says the device is interactive.
     */
    private boolean getIsScreenOn() {
        return ((PowerManager) MibeFenPlugin.getContext().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    /**
     * A missing link anywhere in the thresholds and phone details chain throws
     * NullPointerException, which is caught, so the marketing name stays null. The device name
     * joins brand and model with a space, so brand "X" and model "Y" give "X Y".
     */
    private PhoneDto getPhoneDto() {
        String marketingName = null;

        try {
            marketingName = pluginStateService.getThresholds().getPhoneDetails().getMarketingName();
        } catch (NullPointerException ignored) {
            // no phone details available
        }

        return new PhoneDto(OsType.ANDROID, pluginStateService.getPluginIdentifier(), Build.BRAND + " " +  Build.MODEL, Build.MANUFACTURER, Build.MODEL, marketingName);
    }

    /**
     * Event and connection records use this session, whose version field is the combined string
     * from formatAlgorithmVersionString. A missing thresholds, phone details, algorithm or
     * connection parameter throws here, and the caller's catch drops the record.
     */
    private SessionDto getSession() {
        String algVersion = pluginStateService.getThresholds().getAlgorithmParameter().getVersion();
        String pluginVersion = pluginStateService.getAlgorithmImplementationVersion();

        return new SessionDto(pluginStateService.getSessionId(), pluginStateService.getThresholds().getPhoneDetails().getCategoryId(), pluginStateService.getThresholds().getAlgorithmParameter().getAlgorithmParameterId(),
                pluginStateService.getThresholds().getAlgorithmParameter().getV2Offset(), pluginStateService.getThresholds().getAlgorithmParameter().getThreshold(), pluginStateService.getThresholds().getAlgorithmParameter().getFreeMotionV3Offset(),
                formatAlgorithmVersionString(algVersion, pluginVersion), pluginStateService.getThresholds().getConnectionParameter().getConnectRssi(), pluginStateService.getThresholds().getConnectionParameter().getDisconnectRssi(), pluginStateService.getThresholds().getConnectionParameter().getReconnectionTimeout());
    }

    /**
     * Passage records get this wider session with extra algorithm parameters and the raw algorithm
     * version instead of the combined string.
     */
    private SessionDto getSessionDtoForPassage() {
        return new SessionDto(pluginStateService.getSessionId(), pluginStateService.getThresholds().getPhoneDetails().getCategoryId(), pluginStateService.getThresholds().getAlgorithmParameter().getAlgorithmParameterId(),
                pluginStateService.getThresholds().getAlgorithmParameter().getV2Offset(), pluginStateService.getThresholds().getAlgorithmParameter().getDeltaMinMaxRssi(), pluginStateService.getThresholds().getAlgorithmParameter().getMsExpiredBeacon(),
                pluginStateService.getThresholds().getAlgorithmParameter().getSmoothingParameterResult(), pluginStateService.getThresholds().getAlgorithmParameter().getSmoothingParameterRssi(), pluginStateService.getThresholds().getAlgorithmParameter().getThreshold(), pluginStateService.getThresholds().getAlgorithmParameter().getFreeMotionV3Offset(),
                pluginStateService.getThresholds().getAlgorithmParameter().getPocketOffset(), pluginStateService.getThresholds().getAlgorithmParameter().getTrendBandwidth(),pluginStateService.getThresholds().getAlgorithmParameter().getVersion(), pluginStateService.getThresholds().getConnectionParameter().getConnectRssi(), pluginStateService.getThresholds().getConnectionParameter().getDisconnectRssi(), pluginStateService.getThresholds().getConnectionParameter().getReconnectionTimeout());
    }

    /**
     * A missing validity date becomes -1; a present one becomes epoch milliseconds from
     * Date.getTime().
     */
    private TicketDto getTicketDto(MibeFenTicket passedTicket, List<InitParameterCompanyDto> companies) {
        long from = passedTicket.getValidFrom() == null ? -1 : passedTicket.getValidFrom().getTime();

        long to = passedTicket.getValidTo() == null ? -1 : passedTicket.getValidTo().getTime();

        return new TicketDto(passedTicket.getBarcode(), passedTicket.getProductName(), passedTicket.getPsnr(), from, to, companies, passedTicket.getDownloadedTimestamp());

    }

    /**
     * Must run before a record is built, since the send methods read phoneDto, isScreenOn and
     * isPeripheralEnabled straight from the fields it sets.
     */
    private void setupServices() {
        if (pluginStateService == null) {
            pluginStateService = PluginStateServiceImpl.getInstance();
        }
        isPeripheralEnabled = pluginStateService.isUseBleForTicketSending();
        ticket = pluginStateService.getCurrentTicket();
        isScreenOn = getIsScreenOn();
        phoneDto = getPhoneDto();

        if(ticket == null){
            ticket = pluginStateService.getCurrentTicket();
        } else {
            long from = ticket.getValidFrom() == null ? -1 : ticket.getValidFrom().getTime();
            long to = ticket.getValidTo() == null ? -1 : ticket.getValidTo().getTime();

            ticketDto = new TicketDto(ticket.getBarcode(), ticket.getProductName(), ticket.getPsnr(), from, to, pluginStateService.getThresholds().companies, ticket.getDownloadedTimestamp());
        }
    }

    /**
     * A null ticket throws at getBarcode; the catch logs it and nothing is queued. A barcode of
     * "123" gives the message "TicketDownload | ticket.id: 123".
     */
    @Override
    public void sendDataLog(MibeFenTicket ticket) {
        LogLevel logLevel = LogLevel.INFO;
        if (!checkLogLevel(logLevel)) {
            return;
        }

        try {
            this.ticket = ticket;

            setupServices();

            EventDto eventDto = getEventDto(logLevel, "TicketDownload | ticket.id: " + ticket.getBarcode());

            // The record carries the downloaded ticket, not the plugin's current one.
            LogDto logDto = new LogDto(phoneDto, getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()), eventDto);

            addToQueue(logDto);
        } catch (Exception e) {
            logger.log("sendDataLog() failed", e);
        }
    }

    /**
     * The record carries the given connection details and the regular session. The ticket is
     * looked up again after setupServices, and a null current ticket leaves the record without
     * one.
     */
    @Override
    public void sendDataLogConnection(LogLevel logLevel, ConnectionDto connectionDto, String message, GateConnection gateConnection) {
        if (!checkLogLevel(logLevel)) {
            return;
        }

        try {
            setupServices();

            EventDto eventDto = getEventDtoEvent(logLevel, message, gateConnection);

            LogDto logDto = new LogDto(eventDto, phoneDto, getSession(), connectionDto, null);
            ticket = pluginStateService.getCurrentTicket();
            if (ticket != null) {
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().companies));
            }

            addToQueue(logDto);

        } catch (Exception e) {
            logger.log("sendDataLogConnection() failed", e);
        }
    }

    /**
     * Delegates with the event's own level and formatted text as the message.
     */
    @Override
    public void sendDataLogConnection(Loggable event, ConnectionDto connectionDto, GateConnection gateConnection) {
        sendDataLogConnection(event.getLogLevel(), connectionDto, event.getFormattedString(), gateConnection);
    }

    /**
     * The record also lists every gate returned by GateResolveServiceImpl's last-updated lookup.
     * additionalMessage is appended to the event text with no separator.
     */
    @Override
    public void sendDataLogConnectionReadyForTicketTransmission(GateConnection gateConnection, String additionalMessage) {
        if (!checkLogLevel(LogLevel.INFO)) {
            return;
        }
        try {
            setupServices();

            List<GateConnection> gates = GateResolveServiceImpl.getInstance().getAllGatesLastUpdated();
            EventDto eventDto = getEventDtoEvent(InfoEvent.CONNECTION_READY_FOR_TICKET_TRANSMISSION.getLogLevel(),
                    InfoEvent.CONNECTION_READY_FOR_TICKET_TRANSMISSION.getFormattedString() + additionalMessage, gateConnection);

            LogDto logDto = new LogDto(phoneDto, getSession(), eventDto, gates);
            ticket = pluginStateService.getCurrentTicket();
            if (ticket != null) {
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }
            addToQueue(logDto);
        } catch (Exception e) {
            logger.log("sendDataLogConnectionReadyForTicketTransmission() failed", e);
        }
    }

    /**
     * The event gets gate, session-id and flag fields when a gate is given, and the record also
     * carries the regular session and the current ticket if there is one.
     */
    @Override
    public void sendDataLogEvent(LogLevel logLevel, String message, GateConnection gateConnection, long... timestamps) {
        if (!checkLogLevel(logLevel)) {
            return;
        }

        try {
            setupServices();

            EventDto eventDto = getEventDtoEvent(logLevel, message, gateConnection);

            LogDto logDto = new LogDto(phoneDto, getSession(), eventDto);
            ticket = pluginStateService.getCurrentTicket();

            if (ticket != null) {
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }

            addToQueue(logDto);

        } catch (Exception e) {
            logger.log("sendDataLogEvent() failed", e);
        }
    }

    /**
     * Delegates with the event's own level and formatted text, passing the timestamps through.
     */
    @Override
    public void sendDataLogEvent(Loggable event, GateConnection gateConnection, long... timestamps) {
        sendDataLogEvent(event.getLogLevel(), event.getFormattedString(), gateConnection, timestamps);
    }

    /**
     * Skips checkLogLevel, so level-update records are queued whatever level is configured.
     */
    @Override
    public void sendDataLogLevelUpdate(LogLevel logLevel, String message) {
        try {
            setupServices();

            EventDto eventDto = getEventDto(logLevel, message);

            LogDto logDto = new LogDto(phoneDto, getSession(), eventDto);
            ticket = pluginStateService.getCurrentTicket();

            if (ticket != null) {
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }

            addToQueue(logDto);

        } catch (Exception e) {
            logger.log("sendDataLogLevelUpdate() failed", e);
        }
    }

    /**
     * The given ticket is always attached. No gate is passed, so getEventDtoEvent falls back to
     * the basic event, and the record has no session. A null ticket throws at getBarcode and is
     * caught.
     */
    @Override
    public void sendDataLogStartMibeFen(MibeFenTicket ticket) {
        if (!checkLogLevel(LogLevel.INFO)) {
            return;
        }
        try {
            setupServices();

            EventDto eventDto = getEventDtoEvent(InfoEvent.START_MOBILE_FLOW.getLogLevel(), InfoEvent.START_MOBILE_FLOW.getFormattedString() + " | ticket.id: " + ticket.getBarcode());

            LogDto logDto = new LogDto(getPhoneDto(), eventDto);
            logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            addToQueue(logDto);

        } catch (Exception e) {
            logger.log("sendDataLogStartMibeFen() failed", e);
        }
    }

    /**
     * The first extra is appended after " | " by string concatenation, so any object works; for
     * example, 42 gives "<text> | 42". A second extra must be a GateConnection, or the cast throws
     * ClassCastException, which is caught, and the record is dropped. A null second extra falls
     * back to the basic event.
     */
    @Override
    public void sendDataLoggable(Loggable event, Object... additionalData) {
        if (!checkLogLevel(event.getLogLevel())) {
            return;
        }

        try {
            setupServices();

            LogDto resultDto;
            String message = event.getFormattedString();

            if (additionalData.length > 0) {
                message = message + " | " + additionalData[0];

            }

            if (additionalData.length > 1) {
                resultDto = new LogDto(getPhoneDto(), getSession(), getEventDtoEvent(event.getLogLevel(), message, (GateConnection) additionalData[1]));

            } else {
                resultDto = new LogDto(getPhoneDto(), getSession(), getEventDto(event.getLogLevel(), message));
            }

            ticket = pluginStateService.getCurrentTicket();
            if (ticket != null) {
                resultDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }
            addToQueue(resultDto);

        } catch (Exception e) {
            logger.log("sendDataLoggable() failed", e);
        }
    }

    /**
     * Builds the message the same way as sendDataLoggable, but the record has no session and any
     * further extras are ignored.
     */
    @Override
    public void sendDataLoggableWithoutSession(Loggable event, Object... additionalData) {
        if (!checkLogLevel(event.getLogLevel())) {
            return;
        }

        try {
            setupServices();

            String message = event.getFormattedString();

            if (additionalData.length > 0) {
                message = message + " | " + additionalData[0];
            }

            LogDto logDto = new LogDto(phoneDto, getEventDto(event.getLogLevel(), message));
            ticket = pluginStateService.getCurrentTicket();
            if (ticket != null) {
                logDto.setTicket(getTicketDto(ticket, pluginStateService.getThresholds().getCompanies()));
            }
            addToQueue(logDto);
        } catch (Exception e) {
            logger.log("sendDataLoggableWithoutSession() failed", e);
        }
    }

    /**
     * Has no level check. The first extra must be a String, or the cast throws and is caught; with
     * no extras, the error message is null. doLog later sends each error in its own task.
     */
    @SuppressWarnings("squid:CallToDeprecatedMethod")
    @Override
    public void sendDataLoggingError(Object... additionalData) {
        try {
            setupServices();

            String message = null;
            if (additionalData.length > 0) {
                message = (String) additionalData[0];
            }

            ErrorDto errorDto = new ErrorDto(message);
            addToQueue(errorDto);
        } catch (Exception e) {
            logger.log("sendDataLoggingError() failed", e);
        }
    }
}
