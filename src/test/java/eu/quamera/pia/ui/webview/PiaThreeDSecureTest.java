/*
 * Tests ThreeDSecureActivity, the secure web view that shows the bank's 3-D Secure page and turns
 * its redirects into a ProcessResult. One test reaches the page through a full card payment, with
 * the PiaCardTestSupport backend answering THREEDSECURE; the others build it directly from intent
 * extras. navigate and webView, shared with PiaWebViewPaymentTest, call the web view client's URL
 * override, so a test plays the page's navigations itself. result expects the page to have
 * finished with result code 1 and reads the ProcessResult from PROCESS_RESULT_INTENT_KEY.
 */
package eu.quamera.pia.ui.webview;

import static eu.quamera.pia.ui.webview.PiaWebViewPaymentTest.navigate;
import static eu.quamera.pia.ui.webview.PiaWebViewPaymentTest.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import app.card.manualentry.ManualEntryFragment;
import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.WebviewError;
import eu.quamera.pia.card.CardPaymentRegistration;
import eu.quamera.pia.card.CardProcess;
import eu.quamera.pia.card.PiaCardTestSupport;
import eu.quamera.pia.ui.main.PiaActivity;
import internal.pia.sdk.ui.webview.base.BaseWebViewActivity;

/** The 3-D Secure page: the bank's page in the secure web view and its redirects. */
@RunWith(RobolectricTestRunner.class)
public class PiaThreeDSecureTest {
    /** The local payment backend and the merchant of the card tests. */
    @Rule
    public final PiaCardTestSupport card = new PiaCardTestSupport();

    /**
     * The page's HTML and its two redirect URLs; the form's target is on a different host from
     * both redirects.
     */
    static final String HTML = "<html><body><form action=\"https://acs.bank.test/challenge\"></form></body></html>";
    static final String OK_URL = "https://pay.test/3ds/ok";
    static final String CANCEL_URL = "https://pay.test/3ds/cancel";

    /** The page as the card-process screen starts it (no launcher input: the transaction id is ""). */
    private static ThreeDSecureActivity page(String html, String okUrl) {
        // Only the three extras the page reads are set; passing null for html or okUrl exercises
        // the missing cases.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThreeDSecureActivity.class)
                .putExtra("bundle_html", html)
                .putExtra(BaseWebViewActivity.BUNDLE_REDIRECT_OK_URL, okUrl)
                .putExtra(BaseWebViewActivity.BUNDLE_REDIRECT_CANCEL_URL, CANCEL_URL);
        return Robolectric.buildActivity(ThreeDSecureActivity.class, intent).setup().get();
    }

    private static Object result(ThreeDSecureActivity page) {
        assertTrue(page.isFinishing());
        assertEquals(1, shadowOf(page).getResultCode());
        return shadowOf(page).getResultIntent().getSerializableExtra("PROCESS_RESULT_INTENT_KEY");
    }

    /**
     * Every web-view failure is wrapped in CardProcessError.ThreeDSWebview with the empty
     * transaction id.
     */
    private static Object failure(WebviewError error) {
        return new ProcessResult.Failure<>("", new CardProcessError.ThreeDSWebview(error));
    }

    @Test
    public void aCardPaymentAnsweredThreeDSecureShowsTheBankPageAndTheOkUrlSucceeds() throws Exception {
        // The backend answers the card payment with a 3-D Secure challenge carrying the HTML and
        // both redirect URLs.
        card.answer = new JSONObject().put("status", "THREEDSECURE").put("redirectHtml", HTML)
                .put("redirectOkUrl", OK_URL).put("redirectCancelUrl", CANCEL_URL).toString();
        PiaActivity pia = card.launch(new CardProcess.CardPayment(PiaCardTestSupport.MERCHANT, 1250, "EUR",
                card.registration(CardPaymentRegistration.class)), true);
        ManualEntryFragment form = (ManualEntryFragment) pia.cardFragment;
        form.cardNumberEdit.setText("4111111111111111");
        // Expiry "12yy" is December three years ahead, e.g. a year ending in 26 gives "1229", so
        // the card is never expired.
        form.expiryDateEdit.setText(String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100));
        form.cvcEdit.setText("123");
        form.actionButton.performClick();
        // Waits up to about five seconds for the card screen to start the 3-D Secure page for a
        // result.
        PiaWebViewPaymentTest.await(() -> shadowOf(pia).peekNextStartedActivityForResult() != null);

        Intent request = shadowOf(pia).getNextStartedActivityForResult().intent;
        // Built from the card screen's own request, so the page carries the extras the screen set
        // from the backend answer.
        ThreeDSecureActivity page = Robolectric.buildActivity(ThreeDSecureActivity.class, request).setup().get();
        String loaded = shadowOf(webView(page)).getLastLoadData().data;
        // The HTML is loaded as Base64-encoded data; decoding it must give back the backend's HTML
        // unchanged.
        assertEquals(HTML, new String(Base64.decode(loaded, Base64.DEFAULT)));
        // false lets the bank's own URL load in the web view; the OK URL below returns true,
        // because the page takes it over and finishes.
        assertFalse(navigate(page, "https://acs.bank.test/challenge"));

        assertTrue(navigate(page, OK_URL + "?transactionId=" + PiaCardTestSupport.TRANSACTION));
        assertTrue(page.isFinishing());
        // Hands the page's result back to the card screen, which then finishes with Success
        // carrying TRANSACTION.
        shadowOf(pia).receiveResult(request, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), card.awaitResult());
    }

    @Test
    public void cancelUnknownAndUnreadableRedirectsAndBackEndTheProcess() {
        // Each case needs a fresh page, since the previous one has finished.
        ThreeDSecureActivity page = page(HTML, OK_URL);
        navigate(page, CANCEL_URL);
        // The cancellation records both the visited URL and the configured cancel URL, equal here.
        assertEquals(failure(new WebviewError.RedirectWithCancellation(CANCEL_URL, CANCEL_URL)), result(page));

        page = page(HTML, OK_URL);
        navigate(page, "https://pay.test/3ds/elsewhere");
        assertEquals(failure(new WebviewError.UnknownRedirectURL("https://pay.test/3ds/elsewhere")), result(page));

        page = page(HTML, OK_URL);
        // "%%" is not valid percent-encoding, so the response code can't be read from the OK URL.
        navigate(page, OK_URL + "?responseCode=%%");
        assertEquals(failure(new WebviewError.RedirectURLWithUnrecognizedResponseCode(OK_URL + "?responseCode=%%")), result(page));

        page = page(HTML, OK_URL);
        // Back gives a Cancellation, not a Failure, with the empty transaction id.
        page.onBackPressed();
        assertEquals(new ProcessResult.Cancellation("", "User cancelled"), result(page));
    }

    @Test
    public void missingHtmlOrRedirectUrlFails() {
        ThreeDSecureActivity page = page(null, OK_URL);
        // Without HTML the page fails at once and loads nothing.
        assertEquals(new ProcessResult.Failure<>("", new CardProcessError.Missing3DSHtml(null)), result(page));
        assertNull(shadowOf(webView(page)).getLastLoadData());

        page = page(HTML, null);
        // Without an OK URL, even the bank's own URL ends the page, with
        // TerminalResponseMissingRedirectURL naming the visited URL.
        navigate(page, "https://acs.bank.test/challenge");
        assertEquals(failure(new WebviewError.TerminalResponseMissingRedirectURL("https://acs.bank.test/challenge")), result(page));
    }

    @Test
    public void bankIdLinkOpensTheAppOrTheStoreOrAnErrorDialog() {
        String link = "bankid:///?autostarttoken=abc";
        ThreeDSecureActivity page = page(HTML, OK_URL);
        // With no app installed for the link, the page handles it by opening the store listing of
        // the link's package.
        assertTrue(navigate(page, link));
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals("market://details?id=com.bankid.bus", store.getDataString());

        // From here Robolectric throws ActivityNotFoundException for an intent no installed
        // activity resolves, so the store can't open either and the page shows an error dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        navigate(page, link);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(page.isFinishing());

        ComponentName bankId = new ComponentName("com.bankid.bus", "com.bankid.bus.MainActivity");
        PackageManager pm = page.getPackageManager();
        // Adds an activity in the link's package with a launcher filter and a VIEW filter for the
        // bankid scheme, so the link now resolves to it.
        shadowOf(pm).addActivityIfNotPresent(bankId);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(bankId, launcher);
        IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
        links.addCategory(Intent.CATEGORY_DEFAULT);
        links.addDataScheme("bankid");
        shadowOf(pm).addIntentFilterForActivity(bankId, links);
        navigate(page, link);
        // The page now opens the link itself, restricted to that package.
        Intent app = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals("com.bankid.bus", app.getPackage());
        assertEquals(link, app.getDataString());
    }
}
