package eu.quamera.pia;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

import app.sdk.internal.common.PiaMode;
import app.ui.progress.LegacyProgressDialogFragment;
import app.ui.progress.ProgressDialogFragment;
import eu.quamera.pia.data.model.TransactionInfo;

/**
 * The SDK singleton of the legacy (Java) screens: the payment mode and the merchant's
 * register-payment handler, and the full-screen progress indicator every screen shows.
 */
public class PiaSDK {

    /** The payment backend a merchant works against. */
    public enum Environment {
        TEST, PROD
    }

    /** Implemented by the merchant: registers a payment and answers with its transaction. */
    public interface RegisterPaymentHandler {
        TransactionInfo doRegisterPaymentRequest(boolean saveCard);
    }

    public static final String PROGRESS_INDICATOR_TAG = "PiaProgressIndicator";

    private static PiaSDK instance;
    private static WeakReference<ProgressDialogFragment> progressDialog;
    private static WeakReference<LegacyProgressDialogFragment> legacyProgressDialog;

    private PiaMode piaMode;
    private RegisterPaymentHandler registerPaymentHandler;
    private boolean systemAuthRequired;

    public static synchronized PiaSDK getInstance() {
        if (instance == null) {
            instance = new PiaSDK();
        }
        return instance;
    }

    public PiaMode getPiaMode() {
        return piaMode;
    }

    public RegisterPaymentHandler getRegisterPaymentHandler() {
        return registerPaymentHandler;
    }

    // Settings of the card screens

    /** Set by the card process screen: SAVE_CARD while a card is being tokenized. */
    public void setPiaMode(PiaMode piaMode) {
        this.piaMode = piaMode;
    }

    /** Whether paying with a stored card and no CVC asks for the device credential first. */
    public boolean isSystemAuthRequired() {
        return systemAuthRequired;
    }

    public void setSystemAuthRequired(boolean systemAuthRequired) {
        this.systemAuthRequired = systemAuthRequired;
    }

    /** Names this client to the payment backend. */
    public static String platformTag() {
        return "Android";
    }

    /**
     * Shows the full-screen spinner over the activity, replacing one already shown: an androidx
     * dialog fragment on a FragmentActivity, a framework one on a plain Activity.
     */
    public static void addProgressIndicator(Activity activity) {
        dismissProgressIndicator();
        if (activity instanceof FragmentActivity) {
            ProgressDialogFragment dialog = new ProgressDialogFragment();
            dialog.setCancelable(false);
            dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), PROGRESS_INDICATOR_TAG);
            progressDialog = new WeakReference<>(dialog);
        } else {
            LegacyProgressDialogFragment dialog = new LegacyProgressDialogFragment();
            dialog.setCancelable(false);
            dialog.show(activity.getFragmentManager(), PROGRESS_INDICATOR_TAG);
            legacyProgressDialog = new WeakReference<>(dialog);
        }
    }

    /**
     * Removes the spinner; on a screen that is not resumed the fragment defers this to its resume.
     */
    public static void dismissProgressIndicator() {
        ProgressDialogFragment dialog = progressDialog == null ? null : progressDialog.get();
        if (dialog != null) {
            dialog.dismiss();
        }
        LegacyProgressDialogFragment legacyDialog = legacyProgressDialog == null ? null : legacyProgressDialog.get();
        if (legacyDialog != null) {
            legacyDialog.dismiss();
        }
        progressDialog = null;
        legacyProgressDialog = null;
    }
}
