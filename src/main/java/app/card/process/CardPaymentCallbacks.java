package app.card.process;

import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/**
 * Callbacks used by the card payment presenter to deliver
 * the result of its operations.
 */
@Deprecated
public interface CardPaymentCallbacks {

    /**
     * Listener invoked by CardPaymentPresenter.
     */
    interface PaymentResultListener {

        /**
         * Callback method invoked when the PostCardDataResponse Object
         * is ready
         * @param response the response of the post card data
         */
        void onResponseReceived(PostCardDataResponse response);

        /**
         * Callback method invoked when the TransactionInfo object
         * is ready.
         * @param transactionInfo the transaction info returned by the merchant
         */
        void onTransactionReady(TransactionInfo transactionInfo);
    }

}
