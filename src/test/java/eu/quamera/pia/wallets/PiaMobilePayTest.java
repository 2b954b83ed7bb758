/*
 * Tests the MobilePay app switch under Robolectric. Each test builds a wallet payment for the
 * merchant activity and starts it with a registration that answers with WALLET_URL. It then builds
 * MobilepayActivity from the intent the merchant started. The test stands in for the web page by
 * calling the WebView's client directly, and for the MobilePay app by delivering REDIRECT as a new
 * intent. Results are read from the heard list and from whether the screen is finishing, and setUp
 * resets the SDK's current running activity to null before every test.
 */
package eu.quamera.pia.wallets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import eu.quamera.pia.R;

/**
 * The MobilePay app switch from the merchant's call to its listener. The MobilePay app is another
 * program: ShadowPackageManager installs it, and the test plays its redirect back. The WebView
 * loads nothing here, so the test drives its WebViewClient as the MobilePay page would.
 */
@RunWith(RobolectricTestRunner.class)
public class PiaMobilePayTest {

    /**
     * The registration hands this back, and webViewOf checks that the WebView loaded exactly this
     * URL last.
     */
    private static final Uri WALLET_URL = Uri.parse("https://localhost/mobilepay/checkout?id=7");
    /**
     * Uses the mobilepayonline scheme that installMobilePayApp's filter matches; when that method
     * is not called, nothing can resolve this URL.
     */
    private static final Uri APP_URL = Uri.parse("mobilepayonline://online?paymentid=7");
    /**
     * A test checks that the package manager routes this scheme to MobilepayActivity, so the
     * redirect reaches the waiting screen.
     */
    private static final Uri REDIRECT = Uri.parse("eu.quamera.pia.mobilepay://result?paymentid=7");

    /**
     * One entry per listener call, in call order, so comparing with List.of checks both which
     * callback ran and that it ran alone.
     */
    private final List<String> heard = new ArrayList<>();
    private final MobileWalletListener listener = new MobileWalletListener() {
        @Override
        public void onMobileWalletRedirect(MobileWallet wallet) {
            // Tests expect the wallet to print as MOBILEPAY, giving "redirect MOBILEPAY".
            heard.add("redirect " + wallet);
        }

        @Override
        public void onMobileWalletAppSwitchFailure(MobileWallet wallet, MobileWalletError error) {
            // The error is appended as it prints, for example "failure MOBILEPAY NETWORK_ERROR".
            heard.add("failure " + wallet + " " + error);
        }

        @Override
        public void onMobileWalletRedirectInterrupted(MobileWallet wallet) {
            heard.add("interrupted " + wallet);
        }
    };
    private Activity merchant;

    @Before
    public void setUp() {
        PiASDK.setCurrentRunningActivity(null);
        // setup() takes the activity through create, start and resume, so it can start activities
        // that the shadow records.
        merchant = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static PackageManager packageManager() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    private static void installMobilePayApp() throws Exception {
        ComponentName app = new ComponentName("com.example.mobilepay", "com.example.mobilepay.PayActivity");
        // The component must exist before an intent filter can be attached to it.
        shadowOf(packageManager()).addActivityIfNotPresent(app);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents sent through startActivity carry CATEGORY_DEFAULT, so without this
        // category the filter would not match APP_URL.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mobilepayonline");
        shadowOf(packageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The merchant's redirect receiver, a nested class (its binary name is not its canonical name). */
    public static class RedirectActivity extends Activity {
    }

    /** The merchant starts the app switch; its registration answers with the wallet URL. */
    private ActivityController<MobilepayActivity> startAppSwitch(Class<?> redirectReceiver) {
        // A null redirectReceiver means no receiver activity; only the last test passes one.
        PaymentProcess.WalletPayment process =
                new PaymentProcess.WalletPayment(MobileWallet.MOBILEPAY, listener, new Presenter(merchant), redirectReceiver);
        // The registration lambda calls back at once with the wallet URL, so the switch starts
        // within this call.
        assertTrue(PiASDK.initiateMobileWallet(process, false, callback -> callback.successWithWalletURL(WALLET_URL)));
        // Pops the SDK's start from the merchant's queue; later calls on this shadow see only
        // newer starts.
        Intent started = shadowOf(merchant).getNextStartedActivity();
        assertEquals(MobilepayActivity.class.getName(), started.getComponent().getClassName());
        // Building from the started intent gives the screen whatever extras the SDK put into it.
        return Robolectric.buildActivity(MobilepayActivity.class, started).setup();
    }

    private static WebView webViewOf(Activity screen) {
        WebView webView = screen.findViewById(R.id.app_switch_webview);
        assertEquals(WALLET_URL.toString(), shadowOf(webView).getLastLoadedUrl());
        return webView;
    }

    /**
     * Builds a main-frame GET navigation marked as a redirect with no user gesture, as a page
     * forwarding on its own would send it.
     */
    private static WebResourceRequest navigation(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page navigates to the MobilePay app's scheme; returns what the SDK opened. */
    private static Intent pageHandsOverToTheApp(Activity screen) {
        WebView webView = webViewOf(screen);
        // The boolean result is ignored; the tests judge only by which activity the SDK started.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, navigation(APP_URL));
        // Returns null when the SDK started nothing, as in the test without an installed app.
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void paymentInTheMobilePayAppReturnsThroughTheRedirect() throws Exception {
        installMobilePayApp();
        ActivityController<MobilepayActivity> screen = startAppSwitch(null);

        Intent opened = pageHandsOverToTheApp(screen.get());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(APP_URL, opened.getData());
        // Handing over to the app alone must not call the listener.
        assertTrue(heard.isEmpty());

        // The MobilePay app opens the redirect, which the manifest routes to the waiting screen.
        Intent redirect = new Intent(Intent.ACTION_VIEW, REDIRECT);
        assertEquals(MobilepayActivity.class.getName(), packageManager().resolveActivity(redirect, 0).activityInfo.name);
        // Pause, then newIntent, then resume plays the screen coming back to the front with the
        // redirect.
        screen.pause().newIntent(redirect).resume();

        assertEquals(List.of("redirect MOBILEPAY"), heard);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutTheMobilePayAppTheListenerHearsAppNotFound() {
        ActivityController<MobilepayActivity> screen = startAppSwitch(null);

        // No activity matches APP_URL, so nothing is started and the failure goes to the listener
        // instead.
        assertNull(pageHandsOverToTheApp(screen.get()));

        assertEquals(List.of("failure MOBILEPAY WALLET_APP_NOT_FOUND"), heard);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void pageErrorEndsTheSwitchWithNetworkError() throws Exception {
        installMobilePayApp();
        ActivityController<MobilepayActivity> screen = startAppSwitch(null);
        WebView webView = webViewOf(screen.get());
        WebViewClient page = shadowOf(webView).getWebViewClient();

        // A 503 on the main-frame page ends the switch before any app is opened.
        page.onReceivedHttpError(webView, navigation(WALLET_URL),
                new WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", null, null));

        assertEquals(List.of("failure MOBILEPAY NETWORK_ERROR"), heard);
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void comingBackWithoutRedirectIsAnInterruption() throws Exception {
        installMobilePayApp();
        ActivityController<MobilepayActivity> screen = startAppSwitch(null);
        pageHandsOverToTheApp(screen.get());

        // Coming back to the front with no new intent counts as an interruption.
        screen.pause().resume();

        assertEquals(List.of("interrupted MOBILEPAY"), heard);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void withoutALiveListenerTheRedirectStartsTheReceiverThatHandsItToTheListener() throws Exception {
        installMobilePayApp();
        ActivityController<MobilepayActivity> screen = startAppSwitch(RedirectActivity.class);
        pageHandsOverToTheApp(screen.get());
        // Clearing the holder drops the listener, so the redirect must travel through
        // RedirectActivity.
        HostApp.INSTANCE.getAppSwitchListener().clear(); // the merchant's listener is gone

        screen.pause().newIntent(new Intent(Intent.ACTION_VIEW, REDIRECT)).resume();
        Intent hostIntent = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(RedirectActivity.class.getName(), hostIntent.getComponent().getClassName());
        // At this point the listener has heard nothing; delivery waits for the receiver.
        assertTrue(heard.isEmpty());

        assertTrue(PiASDK.willHandleRedirectWithIntent(hostIntent, listener));
        // An unrelated intent is refused, and heard still holds just the one entry from the call
        // above.
        assertFalse(PiASDK.willHandleRedirectWithIntent(new Intent(Intent.ACTION_MAIN), listener));

        assertEquals(List.of("redirect MOBILEPAY"), heard);
    }
}
