/*
 * Drives the card-process screen as the view of CardProcessPresenter. onCreate restores the
 * launcher input from saved state or the intent, builds merchant and order info and both
 * presenters, then shows the card or token fragment. When the presenter calls showRegistering, the
 * form's card and CVC are captured into fields that it later reads through getCard and getCvc.
 * Back, success and error end through finishWithResult with RESULT_OK and the outcome in the
 * intent, while the 3-D Secure branch hands back that screen's own result code and data. The
 * presenter is attached only from onStart to onStop.
 */
package eu.quamera.pia.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.card.manualentry.ManualEntryFragment;
import app.card.process.CardPaymentPresenter;
import app.card.process.CardProcessPresenter;
import app.card.process.CardProcessView;
import app.sdk.internal.common.PiaMode;
import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.ProcessResult;
import eu.quamera.pia.R;
import eu.quamera.pia.card.CardPaymentType;
import eu.quamera.pia.card.CardProcess;
import eu.quamera.pia.card.CardProcessActivityLauncherInput;
import eu.quamera.pia.cardio.CreditCard;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.OrderInfo;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TokenCardInfo;
import eu.quamera.pia.network.model.Card;
import eu.quamera.pia.ui.webview.ThreeDSecureActivity;
import eu.quamera.pia.utils.StringUtils;
import sdk.core.common.PiaResultContract;
import ui.tokencard.TokenCardFragment;

/**
 * The card-process screen that {@code CardProcessActivityResultContract} starts. It shows the card
 * form (card payment, tokenization) or the stored card (tokenized card payment), registers the
 * payment through the merchant's registration in the launcher input, posts the card data, runs
 * 3-D Secure when asked, and finishes with the {@link ProcessResult} under the contract's keys.
 */
public class PiaActivity extends AppCompatActivity implements CardProcessView {

    /**
     * Matched in onActivityResult to tell the 3-D Secure screen's result from any other.
     */
    public static final int THREE_D_SECURE_REQUEST_CODE = 301;
    /** Extras of the 3-D Secure screen besides "bundle_html". */
    public static final String BUNDLE_REDIRECT_OK_URL = "bundle_redirect_ok_url";
    public static final String BUNDLE_REDIRECT_CANCEL_URL = "bundle_redirect_cancel_url";

    /**
     * Argument key for the TokenCardInfo that showCardForm hands to TokenCardFragment.
     */
    private static final String BUNDLE_TOKENIZED_CARD_INFO = "BUNDLE_TOKENIZED_CARD_INFO";

    /**
     * Read in restoreState from saved state or the intent, and passed on to every result and to
     * the 3-D Secure intent.
     */
    public CardProcessActivityLauncherInput launcherInput;
    public CardProcessPresenter presenter;
    public CardPaymentPresenter paymentPresenter;
    public MerchantInfo merchantInfo;
    /**
     * Stays null unless the process is a CardPaymentType, so tokenization has no order info.
     */
    public OrderInfo orderInfo;
    /**
     * After recreation it is looked up in the fragment manager, so it refers to the fragment the
     * system restored rather than a new one.
     */
    public Fragment cardFragment;
    /**
     * Only stored here; isScanAvailable returns false whatever this holds.
     */
    public boolean scanEnabled;

    // What the form held when the user tapped pay; read once the payment is registered.
    public Card card;
    public String cvc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the presenter is built, since the presenter takes launcherInput.
        restoreState(savedInstanceState);
        paymentPresenter = new CardPaymentPresenter();
        presenter = new CardProcessPresenter(this, paymentPresenter, launcherInput);
        // On first creation the form is added; after recreation the restored fragment is reused
        // instead of being replaced by an empty one.
        if (savedInstanceState == null) {
            showCardForm();
        } else {
            cardFragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        // Saved state takes precedence over the intent extras; both hold the launcher input under
        // the same key, which onSaveInstanceState writes.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        launcherInput = (CardProcessActivityLauncherInput) bundle.getSerializable(PiaResultContract.LAUNCHER_INPUT_INTENT_KEY);
        CardProcess process = launcherInput.getCardProcess();
        merchantInfo = new MerchantInfo(process.getMerchantDetails().getMerchantID(), process.getMerchantDetails().isTest());
        if (process instanceof CardPaymentType) {
            orderInfo = new OrderInfo(((CardPaymentType) process).getAmount(), ((CardPaymentType) process).getCurrency());
        }
        // Sets the SDK-wide mode: SAVE_CARD for tokenization, null for any other process, so a
        // mode left by an earlier tokenization does not carry over into a payment.
        PiaSDK.getInstance().setPiaMode(process instanceof CardProcess.CardTokenization ? PiaMode.SAVE_CARD : null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the launcher input is saved; restoreState rebuilds merchant and order info from it.
        outState.putSerializable(PiaResultContract.LAUNCHER_INPUT_INTENT_KEY, launcherInput);
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.attachView(this);
    }

    @Override
    protected void onStop() {
        presenter.detachView();
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back does not call super, so the screen ends only through finishWithResult and the
        // caller gets a Cancellation instead of an empty result.
        finishWithResult(new ProcessResult.Cancellation(launcherInput, PiaResultContract.CANCELLATION_REASON), new PiaResult(false));
    }

    /** The stored card for a tokenized card payment, else the card form. */
    @Override
    public void showCardForm() {
        CardProcess process = launcherInput.getCardProcess();
        if (process instanceof CardProcess.TokenizedCardPayment) {
            // The CVC requirement comes from the launcher input and the system-auth flag from the
            // SDK singleton.
            TokenCardInfo info = ((CardProcess.TokenizedCardPayment) process).tokenCardInfo(launcherInput.isCVCRequired());
            info.setSystemAuthRequired(PiaSDK.getInstance().isSystemAuthRequired());
            Bundle arguments = new Bundle();
            arguments.putParcelable(BUNDLE_TOKENIZED_CARD_INFO, info);
            cardFragment = new TokenCardFragment();
            cardFragment.setArguments(arguments);
        } else {
            cardFragment = new ManualEntryFragment();
        }
        // commitNow attaches the fragment synchronously, so showRegistering can read its fields
        // straight afterwards; replace drops any earlier form, which resetForm depends on.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, cardFragment).commitNow();
    }

    @Override
    public void resetForm() {
        // Cleared first so the earlier card and CVC are not read again before the user pays anew.
        card = null;
        cvc = null;
        showCardForm();
    }

    /** The form is filled and the user may pay: nothing runs any more. */
    @Override
    public void showCardReady() {
        hideProgress();
    }

    /** Takes what the form holds, then asks the merchant to register the payment. */
    @Override
    public void showRegistering() {
        // Stays false for the token card and for any fragment type not handled below.
        boolean saveCard = false;
        if (cardFragment instanceof ManualEntryFragment) {
            ManualEntryFragment form = (ManualEntryFragment) cardFragment;
            Date expiry = null;
            try {
                // Month and two-digit year, e.g. "05/27" parses to 1 May of a year ending in 27;
                // on a parse failure expiry stays null.
                expiry = new SimpleDateFormat("MM/yy", Locale.US).parse(form.getFieldText(R.id.expiry_date_et));
            } catch (ParseException e) {
                // the form only enables pay with a valid date
            }
            cvc = form.getFieldText(R.id.cvc_et);
            card = new Card(StringUtils.cleanPatternFromContent(form.getFieldText(R.id.card_number_et)), expiry, cvc);
            // Saving is forced in SAVE_CARD mode; otherwise it follows the switch, counted only
            // while its layout is shown, so a hidden but checked switch does not save.
            saveCard = PiaSDK.getInstance().getPiaMode() == PiaMode.SAVE_CARD
                    || (form.saveCardCheckLayout.isShown() && form.saveCardSwitch.isChecked());
        } else if (cardFragment instanceof TokenCardFragment) {
            TokenCardFragment tokenCard = (TokenCardFragment) cardFragment;
            // The token card posts no card data, only the CVC, and only when its card info
            // requires one.
            card = null;
            cvc = tokenCard.cardInfo.getCVCRequired() ? tokenCard.getCvcText() : null;
        }
        setProgressVisible(true);
        // The progress is raised before the call so it covers the registration; showCardReady and
        // finishWithResult take it down.
        paymentPresenter.registerPayment(saveCard, launcherInput);
    }

    @Override
    public Card getCard() {
        return card;
    }

    @Override
    public String getCvc() {
        return cvc;
    }

    @Override
    public OrderInfo getOrderInfo() {
        // Null for tokenization, because restoreState builds it only for CardPaymentType.
        return orderInfo;
    }

    @Override
    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    @Override
    public void showSuccess() {
        finishWithResult(new ProcessResult.Success(launcherInput), new PiaResult(true));
    }

    /** The payment is not settled yet: the progress stays up. */
    @Override
    public void showPaymentPending() {
        setProgressVisible(true);
    }

    /** Ends the screen with the failure. */
    @Override
    public <T extends CardProcessError & Parcelable> void showError(final PiaError revealError, final T errorParcel) {
        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts it
        // there, so setResult and finish happen on the UI thread whichever thread reports the
        // error.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithResult(new ProcessResult.Failure<T>(launcherInput, errorParcel), new PiaResult(false, revealError));
            }
        });
    }

    @Override
    public void showThreeDSecure(String redirectHTML, String redirectOkURL, String redirectCancelURL) {
        Intent intent = new Intent(this, ThreeDSecureActivity.class);
        // The HTML key is a literal, while the URL keys are shared with BaseWebViewActivity
        // through these constants.
        intent.putExtra("bundle_html", redirectHTML);
        intent.putExtra(BUNDLE_REDIRECT_OK_URL, redirectOkURL);
        intent.putExtra(BUNDLE_REDIRECT_CANCEL_URL, redirectCancelURL);
        // The launcher input goes along under the contract's key as well.
        intent.putExtra(PiaResultContract.LAUNCHER_INPUT_INTENT_KEY, launcherInput);
        startActivityForResult(intent, THREE_D_SECURE_REQUEST_CODE);
    }

    /** The 3-D Secure screen's result is this screen's result. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == THREE_D_SECURE_REQUEST_CODE) {
            // The code and intent pass through unchanged, so the caller reads the 3-D Secure
            // screen's result as that screen set it.
            setResult(resultCode, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        if (isVisible) {
            // The indicator lives in PiaSDK, not in this activity; showRegistering and
            // showPaymentPending raise it and hideProgress dismisses it.
            PiaSDK.addProgressIndicator(this);
        } else {
            PiaSDK.dismissProgressIndicator();
        }
    }

    @Override
    public void hideProgress() {
        setProgressVisible(false);
    }

    /** No card scanner is built into the SDK. */
    @Override
    public boolean isScanAvailable() {
        return false;
    }

    @Override
    public void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    @Override
    public void onCardScanned(CreditCard creditCard) {
        // Only the manual form takes scanned details; with the token card a scan is ignored.
        if (cardFragment instanceof ManualEntryFragment) {
            ((ManualEntryFragment) cardFragment).detectedCard = creditCard;
            ((ManualEntryFragment) cardFragment).fillCardDetails();
        }
    }

    /** Ends the screen with both results under the contract's keys. */
    public void finishWithResult(ProcessResult processResult, PiaResult piaResult) {
        // Dismissed first so the SDK's indicator does not outlive the screen.
        hideProgress();
        // RESULT_OK for every outcome, cancellation and failure included; the caller tells them
        // apart by the ProcessResult in the intent.
        setResult(RESULT_OK, PiaResultContract.resultIntent(processResult, piaResult));
        finish();
    }
}
