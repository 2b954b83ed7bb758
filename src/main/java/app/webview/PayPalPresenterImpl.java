package app.webview;

import android.os.Handler;

import app.card.process.CardPaymentCallbacks;
import app.card.process.CardPaymentPresenter;
import app.webview.base.SecureWebViewBaseActivity;
import eu.quamera.pia.PayPalError;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * Drives the PayPal screen from the registration to the posted transaction: the registered
 * transaction's URL is the PayPal page, which comes back to its own address with the outcome in
 * its {@code responseCode}; on success the {@link DelayedTask} posts the transaction (no card) and
 * the backend's answer goes to {@link PayPalView#onCardDataPosted}. Registration and the backend
 * answer arrive off the main thread; {@link #handler} brings them to it.
 */
public class PayPalPresenterImpl implements PayPalPresenter, CardPaymentCallbacks.PaymentResultListener {

    public PayPalView view;
    public CardPaymentCallbacks interactor;
    /**
     * Not set by the constructor. It must be assigned before onTransactionReady runs, because that
     * method posts through it at once.
     */
    public Handler handler;
    public DelayedTask delayedTask;
    public final PayPalActivityLauncherInput launcherInput;
    public TransactionInfo transactionInfo;

    public PayPalPresenterImpl(PayPalView view, PayPalActivityLauncherInput launcherInput) {
        this.view = view;
        this.launcherInput = launcherInput;
    }

    @Override
    public void onTransactionReady(final TransactionInfo transactionInfo) {
        // Stored on the calling thread before the post, so DelayedTask can read it later from the
        // field.
        this.transactionInfo = transactionInfo;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                // A null transaction means registration failed. The error carries the captured
                // registration error, or null when there is no launcher input.
                if (transactionInfo == null) {
                    view.showProgress(false);
                    view.failWithError(new PayPalError.RegistrationResponse(
                            launcherInput == null ? null : launcherInput.getCapturedRegistrationError()));
                    return;
                }
                // With the task set, reaching the redirect URL posts the transaction instead of
                // finishing the screen.
                if (view instanceof SecureWebViewBaseActivity) {
                    ((SecureWebViewBaseActivity) view).redirectTask = delayedTask;
                }
                String page = transactionInfo.getRedirectUrl();
                // The page comes back to its own address, so the same URL is both loaded and
                // watched as the redirect. There is no HTML data.
                view.onRedirectWithLink(page, page, null);
            }
        });
    }

    @Override
    public void onResponseReceived(PostCardDataResponse response) {
        // Reads the field once, so the null check and the call see the same view.
        PayPalView view = this.view;
        if (view != null) {
            view.onCardDataPosted(response);
        }
    }

    /** Posts the transaction once the PayPal page has come back. */
    public class DelayedTask implements Runnable {
        @Override
        public void run() {
            // Nothing is posted before registration has succeeded or after the view is gone.
            if (view == null || transactionInfo == null) {
                return;
            }
            view.showProgress(true);
            ((CardPaymentPresenter) interactor).postCardData(view.getMerchantInfo(), transactionInfo, null, null);
        }
    }
}
