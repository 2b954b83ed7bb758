package app.wallet;

import android.os.Handler;
import android.os.Looper;

import app.card.process.CardPaymentCallbacks;
import app.sdk.internal.common.PiaMode;
import app.sdk.internal.ui.base.BaseProcessView;
import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.PiaResult;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * Opens the wallet app at the URL of the registered transaction, or ends the screen when the
 * registration failed. The registration answers on its worker thread; the screen is driven on the
 * main thread.
 */
public class WalletPresenterImpl implements WalletPresenter, CardPaymentCallbacks.PaymentResultListener {

    public WalletView view;
    public CardPaymentCallbacks interactor;

    public WalletPresenterImpl(WalletView view) {
        this.view = view;
    }

    @Override
    public void attachView(BaseProcessView view) {
        this.view = (WalletView) view;
    }

    @Override
    public void onTransactionReady(final TransactionInfo transactionInfo) {
        // A call from a worker thread re-posts itself to the main looper, so the view is only
        // touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onTransactionReady(transactionInfo));
            return;
        }
        // Checked after the hop: a null view drops the result.
        if (view == null) {
            return;
        }
        if (transactionInfo == null) {
            view.finishWithResult(new PiaResult(false, new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL)));
        } else if (PiaSDK.getInstance().getPiaMode() == PiaMode.PAY_WITH_VIPPS) {
            view.openVippsUrl(transactionInfo.getRedirectUrl());
        } else {
            view.openSwishUrl(transactionInfo.getRedirectUrl());
        }
    }

    @Override
    public void onResponseReceived(PostCardDataResponse response) {
        // Wallet payments post no card data.
    }
}
