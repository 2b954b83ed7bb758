/*
 * Runs a card payment from the merchant's side to its result inside Robolectric, against a local
 * HTTP server. before() starts the server on a free port, points ApiClient at it and creates the
 * merchant activity; after() stops the server and resets the SDK's global state. A test calls
 * registration(...) to build the process's callback, then launch(...) to start the card screen
 * through the merchant's launcher, then awaitResult() to wait for that screen to finish and route
 * its result back. posted, answer and registrations are shared between the server's handler
 * thread, the SDK's worker threads and the test thread.
 */
package eu.quamera.pia.card;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.FragmentActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.sdk.internal.network.ApiClient;
import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.ui.main.PiaActivity;
import eu.quamera.pia.wallets.PiASDK;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import pia.internal.core.ClearableHolder;

/**
 * Shared by the card tests: a local payment backend (the JDK's HTTP server on localhost; it
 * records each posted form and answers with {@link #answer}), a merchant activity holding the
 * launcher of {@code CardProcessActivityResultContract}, and the steps from
 * {@code PiASDK.startCardProcess} to the merchant's result. Used as a JUnit rule.
 */
public class PiaCardTestSupport extends ExternalResource {
    public static final MerchantDetails MERCHANT = new MerchantDetails("merchant-7", PiaSDK.Environment.TEST, true);
    public static final String TRANSACTION = "tx-42";

    /**
     * One map per request, in arrival order; a CopyOnWriteArrayList because the server's handler
     * thread adds to it while the test thread reads it.
     */
    public final List<Map<String, String>> posted = new CopyOnWriteArrayList<>();
    /**
     * Read on the server thread for every request, so a test can change it before launching and
     * the next request gets the new body; volatile makes the test thread's write visible there.
     */
    public volatile String answer = "{\"status\":\"SUCCESS\"}";
    /**
     * Labels added by succeed, one per registration call, so tests can check which registration
     * ran and how often.
     */
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /**
     * merchant is created once per test in before(); started and controller are overwritten by
     * each launch, so awaitResult works on the latest screen.
     */
    public MerchantActivity merchant;
    public ShadowActivity.IntentForResult started;
    public ActivityController<PiaActivity> controller;

    /** The merchant's screen. */
    public static class MerchantActivity extends FragmentActivity {
        public ActivityResultLauncher<CardProcessActivityLauncherInput> launcher;
        public ProcessResult<? extends CardProcessError> result;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Registered in onCreate, before the activity reaches STARTED, as AndroidX requires;
            // the callback stores whatever the contract parses from the card screen's result.
            launcher = registerForActivityResult(new CardProcessActivityResultContract(), r -> result = r);
        }
    }

    @Override
    protected void before() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the base URL; the
        // second 0 asks for the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Parses a form-encoded body by hand: only values are URL-decoded, a pair without '='
            // maps to "", a repeated key keeps its last value, and an empty body yields a single
            // "" key.
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            // Stored in the same map, so these two overwrite any form fields with the same names;
            // platform is null when the request lacks ApiClient.PLATFORM_HEADER.
            form.put("path", exchange.getRequestURI().getPath());
            form.put("platform", exchange.getRequestHeaders().getFirst(ApiClient.PLATFORM_HEADER));
            posted.add(form);
            // Every request gets status 200 with the current answer whatever its path, so a test
            // chooses the backend's outcome only through answer.
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // Redirects the SDK's static base URL to this server; after() restores the default so
        // later tests don't call a stopped server.
        ApiClient.setBaseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // setup() takes the merchant through create, start and resume, so its launcher is
        // registered before any launch.
        merchant = Robolectric.buildActivity(MerchantActivity.class).setup().get();
    }

    @Override
    protected void after() {
        // Stops at once, with no delay for running exchanges, then resets the base URL and the
        // progress indicator that a process may have left open.
        server.stop(0);
        ApiClient.setBaseUrl(ApiClient.DEFAULT_BASE_URL);
        PiaSDK.dismissProgressIndicator();
    }

    /** The merchant's card payment registration: answers with {@link #TRANSACTION}. */
    public <T> ClearableHolder<T> registration(Class<T> type) {
        // Builds a lambda for the requested interface; each one records a label and reports
        // success with TRANSACTION and a fixed return URI. Any type other than the first two gets
        // the token-payment lambda, and type.cast then throws ClassCastException unless type is
        // CardTokenPaymentRegistration or a supertype of it.
        Object registration;
        if (type == CardPaymentRegistration.class) {
            // The payment label includes the store argument, e.g. a store of true gives "payment
            // store=true".
            registration = (CardPaymentRegistration) (store, cb) -> succeed("payment store=" + store, cb);
        } else if (type == CardTokenizationRegistration.class) {
            registration = (CardTokenizationRegistration) cb -> succeed("tokenization", cb);
        } else {
            registration = (CardTokenPaymentRegistration) cb -> succeed("token payment", cb);
        }
        return new ClearableHolder<>(type.cast(registration));
    }

    private void succeed(String what, TransactionCallback cb) {
        registrations.add(what);
        cb.successWithTransactionIDAndRedirectURL(TRANSACTION, Uri.parse("merchantapp://return"));
    }

    /** The merchant starts the process; Android parcels the intent and opens the screen the contract names. */
    public PiaActivity launch(CardProcess process, boolean cvcRequired) {
        // startCardProcess hands the input to the merchant's launcher; Robolectric records the
        // resulting intent instead of opening a screen, and getNextStartedActivityForResult takes
        // it off that record.
        PiASDK.startCardProcess(merchant.launcher, process, cvcRequired);
        started = shadowOf(merchant).getNextStartedActivityForResult();
        // Writing the intent to a Parcel and reading it back copies it as the system would between
        // processes, so an extra that doesn't parcel correctly shows up here instead of being
        // passed by reference; setDataPosition(0) rewinds before reading.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        controller = Robolectric.buildActivity(PiaActivity.class, Intent.CREATOR.createFromParcel(parcel)).setup();
        return controller.get();
    }

    /** Waits for the screen to finish (registration and backend run on other threads), then hands its result to the merchant. */
    public ProcessResult<? extends CardProcessError> awaitResult() throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each round so callbacks
        // posted from worker threads run; the assert below fails the test if the screen still
        // hasn't finished.
        PiaActivity pia = controller.get();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!pia.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the card screen finished", pia.isFinishing());
        ShadowActivity shadow = shadowOf(pia);
        // Delivers the card screen's result code and intent to the merchant as the reply to the
        // recorded launch, which runs the contract and the launcher callback that sets
        // merchant.result.
        shadowOf(merchant).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        return merchant.result;
    }
}
