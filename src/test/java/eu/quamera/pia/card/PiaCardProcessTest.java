/*
 * Runs PiaActivity through the PiaCardTestSupport rule with either a card payment of 1250 EUR or a
 * card tokenization. Each test types into the ManualEntryFragment fields, clicks the action button
 * and blocks on support.awaitResult(). The support object records each registration label and each
 * posted form map, and its answer field sets the backend reply. EXPIRY is always three years
 * ahead, so the cards stay valid whenever the tests run. tearDown resets the excluded card
 * schemes, a static setting that would otherwise carry over into later tests.
 */
package eu.quamera.pia.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.card.manualentry.ManualEntryFragment;
import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.TerminalRequestError;
import eu.quamera.pia.cardio.CreditCard;
import eu.quamera.pia.ui.main.PiaActivity;

/** Card payment and card tokenization through the card form. */
@RunWith(RobolectricTestRunner.class)
public class PiaCardProcessTest {
    @Rule
    public final PiaCardTestSupport support = new PiaCardTestSupport();
    /**
     * Month 12 plus the two-digit year three years ahead; if the current year ends in 97, (97 + 3)
     * % 100 = 0, and %02d gives "1200".
     */
    private static final String EXPIRY = String.format("12%02d", (Calendar.getInstance().get(Calendar.YEAR) + 3) % 100);

    @After
    public void tearDown() {
        CardScheme.Companion.setExcludeCardSchemeSet(Collections.emptySet());
    }

    private ManualEntryFragment form(PiaActivity pia) {
        // Casts the activity's card fragment; this throws if another fragment is showing.
        return (ManualEntryFragment) pia.cardFragment;
    }

    /**
     * Each setText triggers the form's watchers, so formatting and validation have run by the time
     * the form is returned.
     */
    private ManualEntryFragment typeCard(PiaActivity pia, String number, String expiry, String cvc) {
        ManualEntryFragment form = form(pia);
        form.cardNumberEdit.setText(number);
        form.expiryDateEdit.setText(expiry);
        form.cvcEdit.setText(cvc);
        return form;
    }

    private CardProcess payment() {
        return new CardProcess.CardPayment(PiaCardTestSupport.MERCHANT, 1250, "EUR",
                support.registration(CardPaymentRegistration.class));
    }

    @Test
    public void cardPaymentFromStartCardProcessEndsInSuccessWithTheCardPosted() throws Exception {
        PiaActivity pia = support.launch(payment(), true);
        ManualEntryFragment form = typeCard(pia, "4111111111111111", EXPIRY, "123");
        // The stored digits are displayed in groups of four.
        assertEquals("4111 1111 1111 1111", form.cardNumberEdit.getText().toString());
        // The four-digit MMYY input is displayed as MM/YY; for example, "1200" is shown as
        // "12/00".
        assertEquals(EXPIRY.substring(0, 2) + "/" + EXPIRY.substring(2), form.expiryDateEdit.getText().toString());
        // The label shows the amount and currency exactly as passed, 1250 rather than a decimal
        // value.
        assertEquals("Pay 1250 EUR", form.actionButton.getText().toString());
        assertTrue(form.actionButton.isEnabled());

        form.actionButton.performClick();
        ProcessResult<? extends CardProcessError> result = support.awaitResult();

        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), result);
        // Exactly one registration is made, and it is recorded with store=false.
        assertEquals(Collections.singletonList("payment store=false"), support.registrations);
        // The posted form holds the raw digits and the MMYY expiry, without display formatting.
        Map<String, String> post = support.posted.get(0);
        assertEquals("4111111111111111", post.get("pan"));
        assertEquals(EXPIRY, post.get("expiryDate"));
        assertEquals("123", post.get("securityCode"));
        assertEquals(PiaCardTestSupport.TRANSACTION, post.get("transactionId"));
        assertEquals("merchant-7", post.get("merchantId"));
        assertEquals("Android", post.get("platform"));
        // No dnkOverride field is sent.
        assertNull(post.get("dnkOverride"));
    }

    @Test
    public void cardTokenizationSavesTheCardWithoutASaveSwitch() throws Exception {
        PiaActivity pia = support.launch(new CardProcess.CardTokenization(PiaCardTestSupport.MERCHANT,
                support.registration(CardTokenizationRegistration.class)), false);
        ManualEntryFragment form = typeCard(pia, "5555555555554444", EXPIRY, "321");
        assertEquals("Save card", form.actionButton.getText().toString());
        // Tokenization always saves the card, so the save switch layout is hidden.
        assertEquals(View.GONE, form.saveCardCheckLayout.getVisibility());

        form.actionButton.performClick();

        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), support.awaitResult());
        assertEquals(Collections.singletonList("tokenization"), support.registrations);
        assertEquals("5555555555554444", support.posted.get(0).get("pan"));
    }

    @Test
    public void aDeclineFromTheBackendIsAFailureWithTheTerminalError() throws Exception {
        // Set before launch so the backend returns this failure for the card post.
        support.answer = "{\"status\":\"FAILURE\",\"errorMessage\":\"Declined\"}";
        PiaActivity pia = support.launch(payment(), true);
        typeCard(pia, "4111111111111111", EXPIRY, "123").actionButton.performClick();

        ProcessResult.Failure<?> failure = (ProcessResult.Failure<?>) support.awaitResult();
        CardProcessError.TerminalRequest<?> error = (CardProcessError.TerminalRequest<?>) failure.getProcessError();
        // The error carries the entire raw reply string.
        assertEquals(new TerminalRequestError.ResponseContainsError(support.answer), error.getTerminalRequestError());
        // A failure still reports the transaction id.
        assertEquals(PiaCardTestSupport.TRANSACTION, failure.getTransactionID());
    }

    @Test
    public void anAnswerThatArrivesAsTheUserLeavesIsShownOnReturn() throws Exception {
        PiaActivity pia = support.launch(payment(), true);
        typeCard(pia, "4111111111111111", EXPIRY, "123").actionButton.performClick();
        // the backend's answer is posted to the screen, which stops before it runs and starts again
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs main-looper tasks one at a time until resultPoster is queued on the presenter's
        // handler, sleeping 10 ms while the looper is idle; the check comes before each task, so
        // the poster itself is not run here.
        for (int i = 0; i < 1000 && !pia.presenter.mainHandler.hasCallbacks(pia.presenter.resultPoster); i++) {
            if (main.isIdle()) Thread.sleep(10); else main.runOneTask();
        }
        // The screen stops while the poster is still pending, and idle() then runs it while the
        // activity is stopped.
        support.controller.pause().stop();
        main.idle();
        // The result reaches awaitResult() only after the screen has restarted and resumed.
        support.controller.restart().resume();

        assertEquals(new ProcessResult.Success(PiaCardTestSupport.TRANSACTION), support.awaitResult());
    }

    @Test
    public void aFailureWithAnUnrecognizedRedirectIsSerializable() throws Exception {
        ProcessResult<?> failure = new ProcessResult.Failure<>(PiaCardTestSupport.TRANSACTION, new CardProcessError.TerminalRequest<>(
                new TerminalRequestError.UnrecognizedRedirectURL(Uri.parse("https://shop.test/x"), "https://shop.test/return", "raw")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(failure);
        }
        // A Java serialization round trip must produce an object equal to the original failure.
        assertEquals(failure, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    @Test
    public void theFormChecksNumberExpiryAndCvcAsTyped() {
        PiaActivity pia = support.launch(payment(), true);
        ManualEntryFragment form = form(pia);

        // Amex: its icon, a 4-digit CID; three digits are not enough
        typeCard(pia, "378282246310005", EXPIRY, "123");
        // Index 2 of the compound drawables is the end-side drawable, which holds the scheme icon.
        assertNotNull(form.cardNumberEdit.getCompoundDrawables()[2]);
        assertEquals("1234", form.cvcEdit.getHint().toString());
        assertEquals("Security code (CID)", form.securityCodeLabel.getText().toString());
        // With a 4-digit code expected, three digits keep the button disabled.
        assertFalse(form.actionButton.isEnabled());
        form.cvcEdit.setText("1234");
        assertTrue(form.actionButton.isEnabled());

        // Visa: the CVC is cut to its 3 digits
        typeCard(pia, "4111111111111111", EXPIRY, "1234");
        // Typing four digits for a Visa card leaves only the first three.
        assertEquals("123", form.cvcEdit.getText().toString());
        assertTrue(form.actionButton.isEnabled());

        // a wrong check digit, a past expiry date
        form.cardNumberEdit.setText("4111111111111112");
        assertEquals("Invalid card number", form.cardNumberEdit.getError().toString());
        assertFalse(form.actionButton.isEnabled());
        // The month and year given here are already past.
        typeCard(pia, "4111111111111111", "0120", "123");
        assertEquals("Invalid expiry date", form.expiryDateEdit.getError().toString());
        assertFalse(form.actionButton.isEnabled());

        // an excluded scheme
        CardScheme.Companion.setExcludeCardSchemeSet(Collections.singleton(CardScheme.visa));
        typeCard(pia, "4111111111111111", EXPIRY, "123");
        assertEquals("This card type is not supported", form.cardNumberEdit.getError().toString());
        assertFalse(form.actionButton.isEnabled());

        // Maestro: payable but its save switch is off
        typeCard(pia, "6759649826438453", EXPIRY, "123");
        assertTrue(form.actionButton.isEnabled());
        // The save switch is shown but cannot be toggled for Maestro.
        assertFalse(form.saveCardSwitch.isClickable());
    }

    @Test
    public void aScannedCardFillsTheForm() {
        PiaActivity pia = support.launch(payment(), true);
        // Arguments are number, month 5 and a two-digit year.
        pia.onCardScanned(new CreditCard("4111111111111111", 5, Integer.parseInt(EXPIRY.substring(2))));
        assertEquals("4111 1111 1111 1111", form(pia).cardNumberEdit.getText().toString());
        // The scanned month is zero-padded to "05".
        assertEquals("05/" + EXPIRY.substring(2), form(pia).expiryDateEdit.getText().toString());
    }

    @Test
    public void aMaestroCardCannotBeSaved() {
        PiaActivity pia = support.launch(new CardProcess.CardTokenization(PiaCardTestSupport.MERCHANT,
                support.registration(CardTokenizationRegistration.class)), false);
        ManualEntryFragment form = typeCard(pia, "6759649826438453", EXPIRY, "123");
        // For tokenization a Maestro card is refused outright, whereas the payment test above
        // accepts it.
        assertEquals("Maestro cards cannot be saved", form.cardNumberEdit.getError().toString());
        assertFalse(form.actionButton.isEnabled());
    }
}
