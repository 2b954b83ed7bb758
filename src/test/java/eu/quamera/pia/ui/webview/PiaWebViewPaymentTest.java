/*
 * Runs the PayPal and Paytrail screens the way a merchant app would. merchantLauncher registers
 * the contract on a plain AppCompatActivity, PiASDK starts the flow through that launcher, and
 * startedScreen builds the screen from the recorded intent. merchantResult delivers the finished
 * screen's result back, so the launcher's callback fills result. A MockWebServer receives the
 * SDK's backend requests through ApiClient's base URL, set in setUp and reset in tearDown;
 * merchant, request and result are overwritten by each start, so a test that starts twice works
 * with the latest flow.
 */
package eu.quamera.pia.ui.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.sdk.internal.network.ApiClient;
import app.webview.base.SecureWebViewBaseActivity;
import eu.quamera.pia.PayPalError;
import eu.quamera.pia.PaytrailError;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.MerchantDetails;
import eu.quamera.pia.card.PayPalActivityResultContract;
import eu.quamera.pia.card.PaymentRegistration;
import eu.quamera.pia.card.PaytrailActivityResultContract;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.ui.webview.base.SecureWebViewBasePresenterImpl;
import eu.quamera.pia.wallets.PiASDK;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** PayPal and Paytrail from the merchant's PiASDK call to the result at its launcher. */
@RunWith(RobolectricTestRunner.class)
public class PiaWebViewPaymentTest {
    /**
     * Merchant M-1 in the TEST environment; the Paytrail test expects the test terminal URL built
     * with this id.
     */
    static final MerchantDetails MERCHANT = new MerchantDetails("M-1", PiaSDK.Environment.TEST, true);
    static final String PAYPAL_PAGE = "https://paypal.test/checkout?token=tx-1";
    static final String RETURN_URL = "https://shop.test/return";

    /**
     * A fresh server per test; only the PayPal success test enqueues a response, and the
     * failed-registration case checks that nothing reached it.
     */
    private MockWebServer server;
    private AppCompatActivity merchant;
    private Intent request;
    private Object result;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        ApiClient.setBaseUrl(server.url("/").toString());
    }

    @After
    public void tearDown() throws Exception {
        ApiClient.setBaseUrl(ApiClient.DEFAULT_BASE_URL);
        // Clears the SDK's shared progress indicator so that no dialog outlives the test.
        PiaSDK.dismissProgressIndicator();
        server.shutdown();
    }

    private <I> ActivityResultLauncher<I> merchantLauncher(ActivityResultContract<I, ?> contract) {
        // create() only, because AndroidX requires registerForActivityResult to be called before
        // the activity reaches STARTED; start() and resume follow the registration.
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).create();
        merchant = controller.get();
        ActivityResultLauncher<I> launcher = merchant.registerForActivityResult(contract, r -> result = r);
        controller.start().resume();
        return launcher;
    }

    /** Android starts the screen the SDK asked for. */
    private <A extends Activity> A startedScreen(Class<A> screen) {
        // The recorded intent is kept in request, because merchantResult needs it to route the
        // reply to the launcher.
        request = shadowOf(merchant).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(screen, request).setup().get();
    }

    /** The finished screen's result goes back to the merchant's launcher. */
    private Object merchantResult(Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(merchant).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return result;
    }

    static WebView webView(SecureWebViewBaseActivity screen) {
        // The cast requires the screen's presenter to be a SecureWebViewBasePresenterImpl.
        return ((SecureWebViewBasePresenterImpl) screen.webPresenter).getCurrentWebView();
    }

    /** The page navigates to url, as the bank's or PayPal's page would. */
    static boolean navigate(SecureWebViewBaseActivity screen, String url) {
        WebView webView = webView(screen);
        // Calls the client's URL override directly: true means the screen handled the URL itself,
        // false lets the web view load it.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, running main-looper work each round; the final assert fails
        // the test if the condition still doesn't hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private PayPalActivity startPayPal(PaymentRegistration registration) {
        PiASDK.startPayPalActivity(merchantLauncher(new PayPalActivityResultContract()), MERCHANT, registration);
        return startedScreen(PayPalActivity.class);
    }

    @Test
    public void payPalPaymentPostsTheTransactionAfterTheRedirectAndSucceeds() throws Exception {
        // The registration answers at once with tx-1 and the PayPal page as redirect URL; the
        // screen loads it in the web view, which is polled for below.
        PayPalActivity screen = startPayPal(cb -> cb.successWithTransactionIDAndRedirectURL("tx-1", Uri.parse(PAYPAL_PAGE)));
        await(() -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        assertEquals(PAYPAL_PAGE, shadowOf(webView(screen)).getLastLoadedUrl());

        // Enqueued before the redirect, because the return URL makes the screen post to the
        // backend and that post consumes this response.
        server.enqueue(new MockResponse().setBody("{\"status\":\"SUCCESS\"}"));
        assertTrue(navigate(screen, PAYPAL_PAGE + "&responseCode=OK"));
        await(screen::isFinishing);

        // Waits up to five seconds for the request; the form body carries exactly the transaction
        // id and the merchant id, in that order.
        RecordedRequest posted = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/" + ApiClient.CARD_DATA_PATH, posted.getPath());
        assertEquals("Android", posted.getHeader(ApiClient.PLATFORM_HEADER));
        assertEquals("transactionId=tx-1&merchantId=M-1", posted.getBody().readUtf8());
        assertEquals(new ProcessResult.Success("tx-1"), merchantResult(screen));
    }

    @Test
    public void payPalClosedByTheUserIsCancelledAndAFailedRegistrationFails() throws Exception {
        PayPalActivity screen = startPayPal(cb -> cb.successWithTransactionIDAndRedirectURL("tx-1", Uri.parse(PAYPAL_PAGE)));
        await(() -> shadowOf(webView(screen)).getLastLoadedUrl() != null);
        // Back after the page loaded cancels with the registered tx-1 and the fixed reason "User
        // cancelled".
        screen.onBackPressed();
        assertEquals(new ProcessResult.Cancellation("tx-1", "User cancelled"), merchantResult(screen));

        PiaError refused = new PiaError(PiaErrorCode.REQUEST_FAILED);
        // A registration reporting failureWithError never loads a page or reaches the backend; the
        // failure carries the PiaError and an empty transaction id.
        PayPalActivity failed = startPayPal(cb -> cb.failureWithError(refused));
        await(failed::isFinishing);
        assertEquals(new ProcessResult.Failure<>("", new PayPalError.RegistrationResponse(refused)), merchantResult(failed));
        assertNull(shadowOf(webView(failed)).getLastLoadedUrl());
        assertEquals(0, server.getRequestCount());
    }

    private PaytrailActivity startPaytrail(PaymentRegistration registration) {
        PiASDK.startPaytrailActivity(merchantLauncher(new PaytrailActivityResultContract()), MERCHANT, registration);
        return startedScreen(PaytrailActivity.class);
    }

    @Test
    public void paytrailPaymentLoadsTheTestTerminalAndSucceedsOnTheRedirect() {
        PaytrailActivity screen = startPaytrail(cb -> cb.successWithTransactionIDAndRedirectURL("tx-2", Uri.parse(RETURN_URL)));
        // The first page is not the registration's URL but the TEST terminal, with the merchant
        // and transaction ids as query parameters; the registration's URL marks the return.
        assertEquals("https://test.terminal.example/Terminal/default.aspx?merchantId=M-1&transactionId=tx-2",
                shadowOf(webView(screen)).getLastLoadedUrl());
        // The terminal's own pages load in the web view.
        assertTrue(!navigate(screen, "https://test.terminal.example/Terminal/paytrail.aspx"));

        // The return URL with responseCode=OK is taken over by the screen, and the result is
        // checked right away without polling.
        assertTrue(navigate(screen, RETURN_URL + "?transactionId=tx-2&responseCode=OK"));
        assertEquals(new ProcessResult.Success("tx-2"), merchantResult(screen));
    }

    @Test
    public void paytrailCancelRedirectAndFailedRegistrationsEndWithFailures() {
        PaytrailActivity screen = startPaytrail(cb -> cb.successWithTransactionIDAndRedirectURL("tx-2", Uri.parse(RETURN_URL)));
        String cancelled = RETURN_URL + "?transactionId=tx-2&responseCode=Cancel";
        // responseCode=Cancel gives a Failure, not a Cancellation, recording both the visited URL
        // and the return URL.
        navigate(screen, cancelled);
        assertEquals(new ProcessResult.Failure<>("tx-2", new PaytrailError.Webview(
                new WebviewError.RedirectWithCancellation(cancelled, RETURN_URL))), merchantResult(screen));

        PiaError refused = new PiaError(PiaErrorCode.REQUEST_FAILED);
        PaytrailActivity failed = startPaytrail(cb -> cb.failureWithError(refused));
        // A failed registration ends with an empty transaction id and the PiaError as the cause.
        assertEquals(new ProcessResult.Failure<>("", new PaytrailError.RegistrationResponse(refused)), merchantResult(failed));

        // Legacy start without the transaction: a failure instead of loading a page for no transaction.
        Intent legacy = new Intent(merchant, PaytrailActivity.class)
                .putExtra("BUNDLE_MERCHANT_INFO", new MerchantInfo("M-1", true));
        // Built directly rather than through the merchant's launcher, so the result is read from
        // the screen's result intent instead of through merchantResult.
        PaytrailActivity legacyScreen = Robolectric.buildActivity(PaytrailActivity.class, legacy).setup().get();
        assertTrue(legacyScreen.isFinishing());
        assertNull(shadowOf(webView(legacyScreen)).getLastLoadedUrl());
        // With only merchant info and no registration, the failure is RegistrationResponse with a
        // null error.
        assertEquals(new ProcessResult.Failure<>("", new PaytrailError.RegistrationResponse(null)),
                shadowOf(legacyScreen).getResultIntent().getSerializableExtra("PROCESS_RESULT_INTENT_KEY"));
    }
}
