/*
 * Robolectric tests of the plugin's backend calls. Each test sets the answer for a URL with
 * answer, triggers calls through the plugin's singleton services, then reads the received call
 * with request and checks its path, headers and JSON body, along with the state the services kept.
 * startServer answers is_supported and loglevel before every test. answerInit supplies the init
 * body, and assertTaken compares the held init parameters with it.
 */
package com.evberel.mibefen_plugin;

import static com.evberel.mibefen_plugin.MibeFenLocalBackend.BASE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.evberel.mibefen_plugin.enums.LogLevel;
import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.OsType;
import com.evberel.mibefen_plugin.object.dto.logging.LogDto;
import com.evberel.mibefen_plugin.object.dto.logging.PhoneDto;
import com.evberel.mibefen_plugin.object.dto.logging.SessionDto;
import com.evberel.mibefen_plugin.object.dto.logging.TicketDto;
import com.evberel.mibefen_plugin.object.dto.parameter.InitParameterDto;
import com.evberel.mibefen_plugin.service.impl.DataLoggerServiceImpl;
import com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl;
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.network.DataLogTask;

import java.time.LocalDate;
import java.util.List;

/** The backend calls, each from the class that makes it, against a local HTTPS backend. */
@RunWith(RobolectricTestRunner.class)
public class MibeFenBackendCallsTest {
    /**
     * A new backend is created before every test and closed after it.
     */
    private MibeFenLocalBackend backend;

    @Before
    public void startServer() throws Exception {
        backend = new MibeFenLocalBackend();
        // Default answers, so calls that every flow makes get a reply. The DEBUG level here is the
        // one the first test expects.
        backend.answer(BASE + "/data/v2/is_supported", 200, "");
        backend.answer(BASE + "/data/v2/loglevel", 200, "{\"logLevel\":\"DEBUG\"}");
    }

    @After
    public void stopServer() throws Exception {
        backend.close();
    }

    @Test
    public void initParametersAreTakenCachedAndReadBackOffline() throws Exception {
        answerInit("\"deprecationDate\":null");

        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();

        MibeFenLocalBackend.Received init = backend.request(BASE + "/data/v2/init", 1);
        // The init query carries the plugin version, the OS type and the device model.
        assertTrue(init.path, init.path.contains("?version=3.9.5&os_type=ANDROID&model=" + Build.MODEL));
        assertEquals("Bearer " + MibeFenLocalBackend.TOKEN, init.header("Authorization"));
        String logLevel = backend.request(BASE + "/data/v2/loglevel", 1).path;
        // The version 2.9 from the init answer reappears in the loglevel query.
        assertTrue(logLevel, logLevel.contains("&version=2.9&"));
        assertTaken(LogLevel.DEBUG);

        // a failing backend keeps the parameters; so does a new process with no backend at all
        backend.answer(BASE + "/data/v2/init", 500, "");
        // After the 500 answer, the parameters taken before stay unchanged.
        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();
        assertTaken(LogLevel.DEBUG);
        backend.stop();
        // After a restart with the backend stopped, the earlier parameters, DEBUG level included,
        // are still readable.
        backend.restartPlugin();
        assertTaken(LogLevel.DEBUG);
        // A further fetch with no backend keeps the parameters but leaves the log level at INFO.
        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();
        assertTaken(LogLevel.INFO);
    }

    @Test
    public void logLevelFromTheServerFiltersTheRecordsSentAsJson() throws Exception {
        answerInit("\"deprecationDate\":null");
        // Replaces the default DEBUG level, so records below WARN should be filtered out.
        backend.answer(BASE + "/data/v2/loglevel", 200, "{\"logLevel\":\"WARN\"}");
        backend.answer(BASE + "/log/v2/", 200, "");
        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();
        // The first call takes the parameters; this second call fails with 500, which produces the
        // error record read at the end.
        backend.answer(BASE + "/data/v2/init", 500, "");
        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();

        // INFO ranks below WARN, so only the second record is sent, which is why the array holds
        // one element.
        DataLoggerServiceImpl.getInstance().sendDataLogEvent(LogLevel.INFO, "below the level", null);
        DataLoggerServiceImpl.getInstance().sendDataLogEvent(LogLevel.WARN, "gate slow", null);

        MibeFenLocalBackend.Received traces = backend.request(BASE + "/log/v2/collectarray/", 8);
        assertEquals("Bearer " + MibeFenLocalBackend.TOKEN, traces.header("Authorization"));
        JsonArray sent = JsonParser.parseString(traces.body).getAsJsonArray();
        assertEquals(1, sent.size());
        JsonObject event = sent.get(0).getAsJsonObject().getAsJsonObject("event");
        assertEquals("gate slow", event.get("message").getAsString());
        assertEquals("WARN", event.get("level").getAsString());
        assertEquals("3.9.5", event.get("pluginVersion").getAsString());
        JsonObject phone = sent.get(0).getAsJsonObject().getAsJsonObject("phone");
        assertEquals(Build.MODEL, phone.get("model").getAsString());
        // 990 is the threshold from the init answer, copied into each record's session.
        assertEquals(990, sent.get(0).getAsJsonObject().getAsJsonObject("session").get("threshold").getAsInt());
        // the 500 answer to init is reported as an error record
        String error = backend.request(BASE + "/log/v2/errors/", 1).body;
        assertTrue(error, error.contains("Status: 500 Internal Server Error"));
    }

    @Test
    public void tracesWithoutTheirEventAreReportedAsAnErrorThatListsThem() throws Exception {
        backend.answer(BASE + "/log/v2/", 200, "");
        // Neither record is given an event; only the second also carries a session.
        PhoneDto phone = new PhoneDto(OsType.ANDROID, "uuid-1", "7", "Maker", "Model");
        new DataLogTask(List.of(new LogDto(phone, new TicketDto("4711")),
                new LogDto(phone, new TicketDto("4712"), new SessionDto())), null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        String error = backend.request(BASE + "/log/v2/errors/", 10).body;
        // The Java literal \\t matches the two characters backslash and t, not a tab character.
        assertTrue(error, error.contains("Either Phone or Event has been null.") && error.contains("ticketId:\\t4712"));
    }

    @Test
    public void badRequestFromIsSupportedOrInitMarksThePhoneUnsupported() throws Exception {
        // The token passed in is sent as the bearer token of is_supported.
        assertTrue(PluginStateServiceImpl.getInstance().isPhoneSupported("host-token"));
        assertEquals("Bearer host-token", backend.request(BASE + "/data/v2/is_supported", 1).header("Authorization"));
        // A 400 answer turns the support check to false.
        backend.answer(BASE + "/data/v2/is_supported", 400, "");
        assertFalse(PluginStateServiceImpl.getInstance().isPhoneSupported("host-token"));

        // is_supported answers 200 again, so only the 400 from init can be what marks the phone
        // unsupported here.
        backend.answer(BASE + "/data/v2/is_supported", 200, "");
        backend.answer(BASE + "/data/v2/init", 400, "");
        backend.restartPlugin();
        PluginStateServiceImpl.getInstance().setAlgorithmThresholds();
        assertFalse(PluginStateServiceImpl.getInstance().isPhoneSupported("host-token"));
        // The phone details still report the phone as known while they report it unsupported.
        assertTrue(PluginStateServiceImpl.getInstance().getThresholds().getPhoneDetails().isPhoneKnown());
        assertFalse(PluginStateServiceImpl.getInstance().getThresholds().getPhoneDetails().isSupported());
    }

    @Test
    public void deprecationDateFromTheServerOutdatesThePlugin() throws Exception {
        // A date 40 days away gives no outdated flag and no error, 10 days away gives
        // PLUGIN_OUTDATED_SOON only, and a date one day in the past makes the plugin outdated with
        // no error.
        for (int daysLeft : new int[] {40, 10, -1}) {
            answerInit("\"deprecationDate\":\"" + LocalDate.now().plusDays(daysLeft) + "\"");
            PluginStateServiceImpl.getInstance().setAlgorithmThresholds();
            // Clears errors left by the init call, so only errors from the deprecation check are
            // compared.
            backend.errors.clear();
            boolean outdated = SystemCheckServiceImpl.getInstance().isPluginDeprecated(
                    PluginStateServiceImpl.getInstance().getThresholds(), RuntimeEnvironment.getApplication());
            // Runs pending main-looper tasks before the errors list is compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("days left " + daysLeft, daysLeft < 0, outdated);
            assertEquals("days left " + daysLeft,
                    daysLeft == 10 ? List.of(MibeFenError.PLUGIN_OUTDATED_SOON) : List.of(), backend.errors);
        }
    }

    private void answerInit(String deprecation) {
        // Fixed parameters: threshold 990, version 2.9, connect RSSI -71 and marketing name Test
        // phone. The deprecation argument is a raw JSON member placed before the closing brace,
        // for example "deprecationDate":null.
        backend.answer(BASE + "/data/v2/init", 200, "{\"algorithm\":{\"version\":\"2.9\",\"threshold\":990},"
                + "\"connection\":{\"connectRSSI\":-71,\"disconnectRSSI\":-88},"
                + "\"model\":{\"categoryId\":3,\"marketingName\":\"Test phone\",\"phoneIsKnown\":true}," + deprecation + "}");
    }

    /**
     * Checks the values answerInit supplies; only the expected log level changes between calls.
     */
    private static void assertTaken(LogLevel level) {
        InitParameterDto thresholds = PluginStateServiceImpl.getInstance().getThresholds();
        assertNotNull(thresholds);
        assertEquals(990, thresholds.getAlgorithmParameter().getThreshold());
        assertEquals("2.9", thresholds.getAlgorithmParameter().getVersion());
        assertEquals(-71, thresholds.getConnectionParameter().getConnectRssi());
        assertEquals("Test phone", thresholds.getPhoneDetails().getMarketingName());
        assertEquals(level, thresholds.getLogLevel());
    }
}
