/*
 * Drives a payment with a stored card (CardProcess.TokenizedCardPayment) through
 * PiaCardTestSupport: each test launches the card screen from the merchant's launcher, works the
 * TokenCardFragment's views, and checks what the screen shows, what the local backend received and
 * the ProcessResult the merchant gets. expiryIn builds expiry strings relative to today, so the
 * expiry checks keep holding as time passes. One test turns on the system-authentication flag of
 * the shared PiaSDK instance, and tearDown turns it off after every test.
 */
package eu.quamera.pia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.data.model.SchemeType;
import eu.quamera.pia.ui.main.PiaActivity;
import ui.tokencard.TokenCardFragment;

/** Payment with a stored card. */
@RunWith(RobolectricTestRunner.class)
public class PiaTokenCardTest {
    @Rule
    public final PiaCardTestSupport support = new PiaCardTestSupport();

    @After
    public void tearDown() {
        // PiaSDK.getInstance() is shared by all tests in the process, so the flag set by the
        // device-credential test must not carry over to the others.
        PiaSDK.getInstance().setSystemAuthRequired(false);
    }

    /** "MM/yy" of the month that is {@code days} days from now. */
    private static String expiryIn(int days) {
        // Calendar.MONTH counts from 0, hence the +1; % 100 and %02d keep two digits each, e.g.
        // month index 2 of a year ending in 07 gives "03/07".
        Calendar date = Calendar.getInstance();
        date.add(Calendar.DATE, days);
        return String.format("%02d/%02d", date.get(Calendar.MONTH) + 1, date.get(Calendar.YEAR) % 100);
    }

    private TokenCardFragment launch(SchemeType scheme, String expiry, boolean cvcRequired) {
        // The pay button shows the amount 990 and "EUR" unchanged, and the test expects the
        // token's trailing 4242 in the masked number.
        PiaActivity pia = support.launch(new CardProcess.TokenizedCardPayment(PiaCardTestSupport.MERCHANT, 990, "EUR",
                "tok-0000-4242", scheme, expiry, null, support.registration(CardTokenPaymentRegistration.class)), cvcRequired);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the CVC section slides open
        // cardFragment is the form the screen chose for this process; the cast relies on a
        // tokenized payment getting a TokenCardFragment.
        return (TokenCardFragment) pia.cardFragment;
    }

    @Test
    public void storedCardPaymentFromStartCardProcessPostsTheCvcAndSucceeds() throws Exception {
        // expiryIn(1000) lies far enough ahead to count as valid, so only the missing CVC keeps
        // pay disabled.
        TokenCardFragment card = launch(SchemeType.VISA, expiryIn(1000), true);
        assertEquals("**** **** **** 4242", card.maskedCardText.getText().toString());
        assertEquals("Pay 990 EUR", card.payButton.getText().toString());
        assertEquals(View.VISIBLE, card.secCodeLayout.getVisibility());
        assertFalse(card.payButton.isEnabled());

        card.cvcEditText.setText("123");
        assertTrue(card.payButton.isEnabled());
        card.payButton.performClick();

        // awaitResult returns once the screen finishes; the registration and the backend call run
        // on other threads in between.
        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), support.awaitResult());
        assertEquals(Collections.singletonList("token payment"), support.registrations);
        // The single post carries the registration's transaction id, the typed CVC and the
        // merchant id, and has no pan field.
        Map<String, String> post = support.posted.get(0);
        assertEquals(PiaCardTestSupport.TRANSACTION, post.get("transactionId"));
        assertEquals("123", post.get("securityCode"));
        assertEquals("merchant-7", post.get("merchantId"));
        assertNull(post.get("pan"));
    }

    @Test
    public void theExpiryDateSetsTheCardsStatus() {
        // Each launch replaces support.started and support.controller, so one test can check three
        // cards in turn; "01/20" is in the past, so pay stays disabled.
        TokenCardFragment expired = launch(SchemeType.MASTER_CARD, "01/20", false);
        assertEquals("Expired", expired.expiresLabel.getText().toString());
        assertFalse(expired.payButton.isEnabled());

        // expiryIn(1) falls in this month or the next, which counts as expiring soon: the error
        // icon shows, but pay is still enabled.
        TokenCardFragment soon = launch(SchemeType.MASTER_CARD, expiryIn(1), false);
        assertEquals("Expires soon", soon.expiresLabel.getText().toString());
        assertEquals(View.VISIBLE, soon.getView().findViewById(R.id.expired_error_icon).getVisibility());
        assertTrue(soon.payButton.isEnabled());

        String far = expiryIn(1000);
        TokenCardFragment valid = launch(SchemeType.MASTER_CARD, far, false);
        assertEquals("Expires", valid.expiresLabel.getText().toString());
        // The expiry text shows the given "MM/yy" string unchanged.
        assertEquals(far, valid.expiryDateText.getText().toString());
        assertEquals(View.GONE, valid.getView().findViewById(R.id.expired_error_icon).getVisibility());
        assertTrue(valid.payButton.isEnabled());
    }

    @Test
    public void theCvcMustFitTheScheme() {
        // For AMEX the hint and the required length are four digits, so three digits leave pay
        // disabled.
        TokenCardFragment amex = launch(SchemeType.AMEX, expiryIn(1000), true);
        assertEquals("1234", amex.cvcEditText.getHint().toString());
        amex.cvcEditText.setText("123");
        assertFalse(amex.payButton.isEnabled());
        amex.cvcEditText.setText("1234");
        assertTrue(amex.payButton.isEnabled());

        TokenCardFragment visa = launch(SchemeType.VISA, expiryIn(1000), true);
        assertEquals("Security code (Visa)", visa.cvcInfoText.getText().toString());
        // Visa input is capped at three digits: the fourth character is dropped, and the remaining
        // three enable pay.
        visa.cvcEditText.setText("1234");
        assertEquals("123", visa.cvcEditText.getText().toString());
        assertTrue(visa.payButton.isEnabled());
        // the keyboard's "next" key brings no key event
        visa.cvcEditText.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The editor action must leave the already valid CVC, and so the enabled pay button, as it
        // was.
        assertTrue(visa.payButton.isEnabled());
    }

    @Test
    public void theDeviceCredentialGuardsPaymentWithoutCvc() throws Exception {
        PiaSDK.getInstance().setSystemAuthRequired(true);
        // Robolectric's keyguard shadow decides what the fragment learns about the device's screen
        // lock.
        ShadowKeyguardManager keyguard = shadowOf((KeyguardManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE));

        // no screen lock: pay offers the lock-screen settings and stays off
        keyguard.setIsKeyguardSecure(false);
        TokenCardFragment unlocked = launch(SchemeType.VISA, expiryIn(1000), false);
        // With the flag on, no CVC asked and no secure keyguard, clicking pay shows a dialog
        // instead of registering the payment.
        unlocked.payButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system's set-new-password screen, recorded on the card
        // screen's activity.
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD,
                shadowOf(unlocked.requireActivity()).getNextStartedActivity().getAction());
        assertFalse(unlocked.payButton.isEnabled());
        assertTrue(support.registrations.isEmpty());

        // a screen lock: pay asks for the credential; once confirmed the payment runs
        keyguard.setIsKeyguardSecure(true);
        keyguard.setIsDeviceSecure(true);
        // A fresh launch with a secure lock; clicking pay now starts the confirm-credential screen
        // for a result, still before any registration.
        TokenCardFragment locked = launch(SchemeType.VISA, expiryIn(1000), false);
        locked.payButton.performClick();
        ShadowActivity pia = shadowOf(locked.requireActivity());
        Intent credential = pia.getNextStartedActivityForResult().intent;
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, credential.getAction());
        assertTrue(support.registrations.isEmpty());

        // Replies RESULT_OK as the confirm screen would, then pauses and resumes the card screen
        // as Android does when that screen closes; the payment then goes on to success.
        pia.receiveResult(credential, Activity.RESULT_OK, null);
        support.controller.pause().resume();

        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), support.awaitResult());
        // No CVC was asked for, so the post carries no securityCode.
        assertNull(support.posted.get(0).get("securityCode"));
    }
}
