/*
 * Runs three scenarios in a row from one Robolectric test. The MibeFen plugin gets a token that
 * has already expired. A PiA card payment goes from a merchant activity through PiaActivity to a
 * local MockWebServer and back to the merchant's result callback. A geofence plugin is attached to
 * and detached from a Flutter engine binding and an activity. Each scenario builds its own
 * activities, and all of them share the Robolectric application.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import app.sdk.internal.network.ApiClient;

import com.evberel.mibefen_plugin.MibeFenPlugin;
import com.evberel.mibefen_plugin.object.MibeFenTicket;
import com.evberel.mibefen_plugin.object.NotificationContents;
import com.prireren.geofence_service.GeofenceServicePlugin;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.R;
import eu.quamera.pia.card.CardPaymentRegistration;
import eu.quamera.pia.card.CardProcess;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.card.CardProcessActivityResultContract;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.ui.main.PiaActivity;
import eu.quamera.pia.wallets.PiASDK;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import pia.internal.core.ClearableHolder;

import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * The example host app: plays, under Robolectric, an app that uses the three parts through their public APIs and
 * prints what comes back. It asserts nothing; run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    @Test
    public void run() throws Exception {
        // The calls are independent; each prints its own lines, so their order only sets the order
        // of the output.
        mibeFen();
        cardPayment();
        flutter();
    }

    /**
     * MibeFen: a token of the three-part form that the check reads, here one that ran out an hour ago; no valid token
     * exists, so the licence check refuses it.
     */
    private void mibeFen() {
        Application app = RuntimeEnvironment.getApplication();
        // exp is in seconds: with currentTimeMillis 1700000000000 it is 1700000000 - 3600 =
        // 1699996400, an hour in the past.
        String payload = "{\"os\":\"ANDROID\",\"exp\":" + (System.currentTimeMillis() / 1000 - 3600)
                + ",\"package\":\"" + app.getPackageName() + "\"}";
        // Three base64url parts joined by dots: header, payload, and the encoded text "signature".
        String token = b64("{\"alg\":\"HS256\"}") + "." + b64(payload) + "." + b64("signature");
        MibeFenPlugin.init(app, token);
        MibeFenPlugin.registerListeners(
                error -> System.out.println("MibeFen error callback: " + error),
                event -> System.out.println("MibeFen event callback: " + event),
                state -> System.out.println("MibeFen state callback: " + state));
        MibeFenTicket ticket = new MibeFenTicket.Builder().build("4711", new ArrayList<>(List.of("12")));
        Optional<String> session = MibeFenPlugin.startMibeFen(ticket, new NotificationContents(), false);
        // Runs tasks posted to the main looper so their callbacks print before the session result.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MibeFen startMibeFen session: " + session);
        MibeFenPlugin.stopMibeFen();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MibeFen state after stopMibeFen: " + MibeFenPlugin.getMibeFenState());
    }

    /** PiA: the merchant's screen, holding the launcher of the card process contract. */
    public static class MerchantActivity extends FragmentActivity {
        /**
         * Assigned in onCreate because AndroidX requires registerForActivityResult before the
         * activity is started.
         */
        ActivityResultLauncher<CardProcessActivityLauncherInput> launcher;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            launcher = registerForActivityResult(new CardProcessActivityResultContract(),
                    result -> System.out.println("PiA card payment result at the merchant: " + result));
        }
    }

    /** PiA: a card payment, the form filled as a user would; the payment server runs on this machine. */
    private void cardPayment() throws Exception {
        try (MockWebServer paymentServer = new MockWebServer()) {
            // One queued reply, which answers the first request the server receives.
            paymentServer.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\"}"));
            // Points the SDK's API client at the local server instead of a remote host.
            ApiClient.setBaseUrl(paymentServer.url("/").toString());
            MerchantActivity merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
            // Answers at once with a transaction ID and a return URL, so the process does not wait
            // on the merchant.
            CardPaymentRegistration registration = (storeCard, callback) ->
                    callback.successWithTransactionIDAndRedirectURL("tx-1001", Uri.parse("merchantapp://return"));
            MerchantDetails merchantDetails = new MerchantDetails("merchant-1", PiaSDK.Environment.TEST, true);
            PiASDK.startCardProcess(merchant.launcher, new CardProcess.CardPayment(merchantDetails, 1250, "EUR",
                    new ClearableHolder<>(registration)), true);

            // Robolectric only records the launch, so PiaActivity is built here from the recorded
            // intent.
            ShadowActivity.IntentForResult started = shadowOf(merchant).getNextStartedActivityForResult();
            PiaActivity pia = Robolectric.buildActivity(PiaActivity.class, started.intent).setup().get();
            ((EditText) pia.findViewById(R.id.card_number_et)).setText("4111111111111111");
            ((EditText) pia.findViewById(R.id.expiry_date_et)).setText("12" + (Year.now().getValue() % 100 + 3));
            ((EditText) pia.findViewById(R.id.cvc_et)).setText("123");
            Button pay = pia.findViewById(R.id.action_button);
            // Prints the button's text and whether the filled form enabled it.
            System.out.println("PiA form button: " + pay.getText() + (pay.isEnabled() ? " (enabled)" : " (disabled)"));
            pay.performClick();
            // Up to 500 rounds of 20 ms, about 10 seconds: each round runs main-looper tasks and
            // sleeps so other threads can answer, stopping early once PiaActivity finishes.
            for (int i = 0; i < 500 && !pia.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // takeRequest blocks until a request arrives, so this line waits if the form never
            // sent one.
            System.out.println("PiA payment server received: " + paymentServer.takeRequest().getBody().readUtf8());
            // Hands PiaActivity's result code and intent back to the merchant, which triggers the
            // contract callback that prints the result.
            shadowOf(merchant).receiveResult(started.intent, shadowOf(pia).getResultCode(), shadowOf(pia).getResultIntent());
        }
    }

    /** Flutter: the engine attaches the geofence plugin to itself and to its activity, then detaches it. */
    private void flutter() {
        GeofenceServicePlugin plugin = new GeofenceServicePlugin();
        FlutterPlugin.FlutterPluginBinding engine =
                new FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attach engine, attach activity, detach activity, detach engine: each detach undoes the
        // attach in reverse order.
        plugin.onAttachedToEngine(engine);
        plugin.onAttachedToActivity(new ActivityPluginBinding(activity));
        System.out.println("Geofence plugin attached to the engine and to " + activity.getClass().getSimpleName());
        plugin.onDetachedFromActivity();
        plugin.onDetachedFromEngine(engine);
        System.out.println("Geofence plugin detached");
    }

    private static String b64(String text) {
        // URL-safe Base64 without padding, as the token parts use: "a" becomes "YQ" rather than
        // "YQ==".
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
