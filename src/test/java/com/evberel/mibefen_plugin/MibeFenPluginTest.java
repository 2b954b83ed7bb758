/*
 * Checks the public MibeFenPlugin calls before and after init() with tokens the access check
 * rejects. The first test shows that calls made before init throw. After init, a start attempt
 * reports one error and the OFF state, and the remaining calls return empty results. It then
 * drives the scan scheduler directly and checks that stopMibeFen sends a stop intent to each
 * service. The second test calls the token check directly with four tokens, each broken in a
 * different way. @Before clears three static fields because init data is otherwise kept for the
 * whole process.
 */
package com.evberel.mibefen_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evberel.mibefen_plugin.enums.MibeFenError;
import com.evberel.mibefen_plugin.enums.MibeFenState;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.evberel.mibefen_plugin.service.GattBeaconServiceImpl;
import com.evberel.mibefen_plugin.service.LocalizationBeaconServiceImpl;
import com.evberel.mibefen_plugin.service.impl.SharedPreferencesKeyValuePersistenceServiceImpl;
import com.evberel.mibefen_plugin.service.impl.SystemCheckServiceImpl;

import mibefen.MibeFenPluginImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The public API with the access token check in force. No token here can pass the check: each one
 * breaks one rule, and none names an environment, so a loosened rule would crash, never go online.
 */
@RunWith(RobolectricTestRunner.class)
public class MibeFenPluginTest {
    private Application app;

    @Before
    public void resetPlugin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the plugin keeps the first init() for the life of the process; each test starts anew
        MibeFenLocalBackend.clear(MibeFenPlugin.class, "initData");
        // The delegate and the implementation singleton are cleared as well, so the next init()
        // finds neither of them set.
        MibeFenLocalBackend.clear(MibeFenPlugin.class, "internalPlugin");
        MibeFenLocalBackend.clear(MibeFenPluginImpl.class, "instance");
    }

    @Test
    public void publicApiRefusesTheFlowWithoutAValidToken() throws Exception {
        // Before any init(), state queries throw IllegalStateException rather than returning a
        // default.
        assertThrows(IllegalStateException.class, MibeFenPlugin::getMibeFenState);
        MibeFenTicket ticket = new MibeFenTicket.Builder().build("4711", new ArrayList<>(List.of("12")));
        assertThrows(IllegalStateException.class, () -> MibeFenPlugin.startMibeFen(ticket, false));

        // Epoch seconds minus 3600 is one hour in the past; os and package are valid, so only the
        // expiry fails.
        long hourAgo = System.currentTimeMillis() / 1000 - 3600;
        String token = token("{\"os\":\"ANDROID\",\"exp\":" + hourAgo + ",\"package\":\"" + app.getPackageName() + "\"}");
        // init() accepts the token without throwing; the check runs when the flow starts.
        MibeFenPlugin.init(app, token);
        List<MibeFenError> errors = new ArrayList<>();
        List<MibeFenState> states = new ArrayList<>();
        MibeFenPlugin.registerListeners(errors::add, event -> { }, states::add);

        Optional<String> session = MibeFenPlugin.startMibeFen(ticket, new NotificationContents(), false);
        // Runs callbacks posted to the main looper, so the listeners have fired before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(session.isPresent());
        // Exactly one error is expected, so a duplicate report would fail here.
        assertEquals(List.of(MibeFenError.INVALID_MIBEFEN_TOKEN), errors);
        assertEquals(List.of(MibeFenState.OFF), states);
        // Nothing was started, because the refused flow never reaches the services.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(MibeFenPlugin.getActivatedTicket().isPresent());
        assertFalse(MibeFenPlugin.isPhoneSupported());
        assertFalse(MibeFenPlugin.downloadTicket("https://localhost/ticket.zip").isPresent());
        List<Optional<MibeFenTicket>> downloaded = new ArrayList<>();
        // The callback form has delivered its single empty result by the time the call returns,
        // since the list is checked without idling the looper.
        MibeFenPlugin.downloadTicket("https://localhost/ticket.zip", downloaded::add);
        assertEquals(List.of(Optional.empty()), downloaded);
        assertEquals("3.9.5", MibeFenPlugin.getPluginVersion());
        assertFalse(MibeFenPlugin.getPluginUUID().isEmpty());

        // a flow scheduled behind the check starts both services a second later; stop tells both to stop
        SharedPreferencesKeyValuePersistenceServiceImpl.getInstance().setLastScanStartTimeInUtcMillis(0);
        ((MibeFenPluginImpl) MibeFenPluginImpl.Companion.getInstance()).scheduleScan(app);
        // Polls for up to 50 × 100 ms = 5 s and stops once two services are recorded; the count is
        // asserted only after the stop.
        for (int i = 0; i < 50 && shadowOf(app).getAllStartedServices().size() < 2; i++) Thread.sleep(100);
        MibeFenPlugin.stopMibeFen();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MibeFenState.OFF, MibeFenPlugin.getMibeFenState());
        assertEquals(MibeFenState.OFF, states.get(states.size() - 1));
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Four intents are expected: the two starts, then the two stops sent by stopMibeFen.
        assertEquals(4, started.size());
        // Of the last two intents, those with stop=true must name both service classes, so each
        // service receives its own stop.
        assertEquals(Set.of(LocalizationBeaconServiceImpl.class.getName(), GattBeaconServiceImpl.class.getName()),
                started.subList(2, 4).stream().filter(intent -> intent.getBooleanExtra("stop", false))
                        .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toSet()));

        MibeFenPlugin.removeListeners();
        // With no listeners registered, start must not throw; the list's last entry is still the
        // token error from before.
        MibeFenPlugin.startMibeFen(ticket, false);
        assertEquals(MibeFenError.INVALID_MIBEFEN_TOKEN, errors.get(errors.size() - 1));
    }

    @Test
    public void tokenCheckRefusesEachBrokenRule() {
        // Epoch seconds one hour ahead, so subtracting 7200 below gives a time one hour in the
        // past.
        long inAnHour = System.currentTimeMillis() / 1000 + 3600;
        String pkg = app.getPackageName();
        // Three base64url parts whose first two do not decode to JSON.
        String unparsable = b64("hello") + "." + b64("world") + ".c2ln";
        String expired = token("{\"os\":\"ANDROID\",\"exp\":" + (inAnHour - 7200) + ",\"package\":\"" + pkg + "\"}");
        String otherPackage = token("{\"os\":\"ANDROID\",\"exp\":" + inAnHour + ",\"package\":\"com.other.app\"}");
        String wrongOs = token("{\"os\":\"IOS\",\"exp\":" + inAnHour + ",\"package\":\"" + pkg + "\"}");

        // Each token is passed as the assertion message, so a failure shows which rule was
        // accepted.
        for (String token : List.of(unparsable, expired, otherPackage, wrongOs)) {
            assertFalse(token, SystemCheckServiceImpl.getInstance().isMibeFenToken(token, app));
        }
        // The check alone sets no backend base URL.
        assertNull(com.evberel.mibefen_plugin.service.impl.PluginStateServiceImpl.getInstance().getMfBaseUrl());
    }

    /** A token of the three-part form the check reads, with a header of 15 characters and no real signature. */
    private static String token(String payload) {
        // The parts are unpadded base64url joined by dots; the third part is a fixed string.
        return b64("{\"alg\":\"HS256\"}") + "." + b64(payload) + ".c2lnbmF0dXJl";
    }

    private static String b64(String text) {
        // URL-safe alphabet without '=' padding, so 5 bytes of text give 7 characters.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
