package app.webview;

import android.os.Handler;

import app.card.process.CardPaymentCallbacks;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * Drives the PayPal screen from the registration to the posted transaction. The flow comes with
 * the PayPal issue.
 */
public class PayPalPresenterImpl implements PayPalPresenter, CardPaymentCallbacks.PaymentResultListener {

    public PayPalView view;
    public CardPaymentCallbacks interactor;
    public Handler handler;
    public DelayedTask delayedTask;
    public final PayPalActivityLauncherInput launcherInput;

    public PayPalPresenterImpl(PayPalView view, PayPalActivityLauncherInput launcherInput) {
        this.view = view;
        this.launcherInput = launcherInput;
    }

    @Override
    public void onTransactionReady(TransactionInfo transactionInfo) {
    }

    @Override
    public void onResponseReceived(PostCardDataResponse response) {
    }

    /** Work the presenter posts to {@link #handler}. */
    public class DelayedTask implements Runnable {
        @Override
        public void run() {
        }
    }
}
