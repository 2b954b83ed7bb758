package app.card.process;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.card.CardProcessLauncherInput;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.Card;
import eu.quamera.pia.network.model.PostCardDataResponse;

import app.sdk.internal.ui.base.BaseProcessView;
import app.card.process.CardPaymentCallbacks.PaymentResultListener;

/**
 * Presenter dealing with card payments.
 * <p>
 * It registers the payment and then posts the card data.
 * </p>
 */
@Deprecated
public class CardProcessPresenter implements CardPaymentView,
        PaymentResultListener {

    public CardProcessView view;
    public CardPaymentCallbacks paymentService;

    public Handler mainHandler;
    public ResultPoster resultPoster;
    public PostCardDataResponse pendingResponse;
    public CardProcessLauncherInput launcherInput;

    @Deprecated
    public CardProcessPresenter(CardProcessView view, CardPaymentCallbacks service, CardProcessLauncherInput input) {
        launcherInput = input;
        this.view = view;
        paymentService = service;
        mainHandler = new Handler(Looper.getMainLooper());
        // Assumes the service is a CardPaymentPresenter; any other CardPaymentCallbacks
        // implementation throws ClassCastException here.
        resultPoster = new ResultPoster(input);
        ((CardPaymentPresenter) paymentService).setListener(this);
    }

    @Override
    public void attachView(BaseProcessView processView) {
        view = (CardProcessView) processView;
        // A response that arrived while no view was attached is replayed on the main thread once a
        // view is attached.
        if (pendingResponse != null) {
            if (view != null) {
                resultPoster.response = pendingResponse;
                mainHandler.post(resultPoster);
            }
        }
    }

    @Override
    public void detachView() {
        // Hides the progress before detaching. Responses that arrive later are held in
        // pendingResponse.
        if (view != null) {
            view.hideProgress();
            view = null;
        }
    }

    @Override
    public void onDestroy() {
        // nothing to do here
    }

    /**
     * Called when a new payment transaction has been registered
     * and has its own unique transaction ID.
     * @param transactionInfo the transactionInfo or {@code null} if
     *                        the Merchant has returned an error.
     */
    @Override
    public void onTransactionReady(final TransactionInfo transactionInfo) {
        // The registration answers on its worker thread; the view is only touched on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> onTransactionReady(transactionInfo));
            return;
        }
        // Registration results that arrive with no view attached are dropped, not kept for later.
        if (view == null) {
            return;
        }

        if (transactionInfo == null) { // registerPayment() failure
            PiaError revealError = new PiaError(PiaErrorCode.TRANSACTION_INFO_NULL);

            Parcelable transactionInfoError = null;
            if (launcherInput != null) {
                // Passes on the registration error captured by the launcher input, which may be
                // null.
                transactionInfoError = launcherInput.getCapturedRegistrationError();
            }

            view.showError(
                    revealError, new CardProcessError.RegistrationResponse(transactionInfoError));
        } else {
            ((CardPaymentPresenter) paymentService).postCardData(
                    view.getMerchantInfo(),
                    transactionInfo,
                    view.getCard(),
                    view.getCvc());
        }
    }

    /**
     * Method posting card-payment-result to main thread
     *
     * @param response the post card data response
     */
    @Override
    public void onResponseReceived(PostCardDataResponse response) {
        // May run on a network callback thread, so the view is only touched through mainHandler.
        if (view != null) {
            resultPoster.response = response;
            mainHandler.post(resultPoster);
        } else {
            pendingResponse = response;
        }
    }

    /**
     * Delivers the result on the main thread
     */
    public class ResultPoster implements Runnable {

        /**
         * A single shared instance, so a newer response overwrites one that has not been posted
         * yet.
         */
        public PostCardDataResponse response;

        public ResultPoster(CardProcessLauncherInput input) { }

        @Override
        public void run() {
            // The view is null once detached
            if (view == null) {
                // The response is kept in pendingResponse for the next attachView.
                pendingResponse = response;
                return;
            }

            view.hideProgress();

            // A 3-D Secure status takes priority; no success or error is shown until that flow
            // finishes.
            if (response.getStatus() == PostCardDataResponse.Status.THREEDSECURE) {
                view.showThreeDSecure(
                        response.getRedirectHtml(),
                        response.getRedirectOkUrl(),
                        response.getRedirectCancelUrl());
            } else { // Notify the View of a success or failure
                boolean hasSucceeded = response.getStatus() == PostCardDataResponse.Status.SUCCESS;
                PiaError error = response.getError();
                if (hasSucceeded) {
                    view.showSuccess();
                } else {
                    view.showError(
                            error,
                            new CardProcessError.TerminalRequest(response.getTerminalRequestError()));
                }
            }

            // Cleared only after a view has handled the response, so the result is not replayed.
            pendingResponse = null;
        }
    }

}
