/*
 * Registers a payment on a worker thread and then sends card data over the network, reporting both
 * results to a single PaymentResultListener. registerPayment starts a PaymentRegistrationTask,
 * which chooses the card input, the PayPal input or the SDK's register handler, and passes the
 * resulting TransactionInfo (null on failure) to onTransactionReady. postCardData takes that
 * TransactionInfo and enqueues a Retrofit call with responseHandler, whose onResponse hands the
 * PostCardDataResponse to onResponseReceived. Every path reads the shared listener field at the
 * moment its result arrives and skips delivery while it is null.
 */
package app.card.process;

import android.net.Uri;
import android.os.Parcelable;

import eu.quamera.pia.PiaSDK;
import eu.quamera.pia.card.CardProcessLauncherInput;
import eu.quamera.pia.card.CardScheme;
import eu.quamera.pia.card.PayPalActivityLauncherInput;
import eu.quamera.pia.card.TransactionCallback;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.Card;
import eu.quamera.pia.network.model.PostCardDataResponse;
import eu.quamera.pia.utils.LogUtils;

import java.text.SimpleDateFormat;

import retrofit2.Call;

import app.sdk.internal.network.ApiClient;
import app.sdk.internal.network.CardPaymentCallback;
import app.sdk.internal.network.ResponseHandler;
import app.sdk.internal.ui.card.CardType;

/**
 * Registers payments and posts card data, delivering the results
 * to the registered listener.
 */
@Deprecated
public class CardPaymentPresenter implements CardPaymentCallbacks {

    /**
     * Read when each result arrives, not when the work starts, so a listener set after
     * registerPayment still receives the outcome.
     */
    public PaymentResultListener listener;
    public ApiClient cardApi;
    public PostCardDataResponseHandler responseHandler;

    @Deprecated
    public CardPaymentPresenter() {
        // Uses the shared ApiClient from ApiClientProvider, creating it on first use.
        this(new ApiClientProvider());
    }

    @Deprecated
    public CardPaymentPresenter(ApiClientProvider provider) {
        cardApi = provider.getInstance();
        responseHandler = new PostCardDataResponseHandler();
    }

    public void setListener(PaymentResultListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards the post card data response to the listener.
     */
    public class PostCardDataResponseHandler implements ResponseHandler<PostCardDataResponse> {

        @Override
        public void onResponse(PostCardDataResponse response) {
            // The outer listener is read at response time; with no listener the response is
            // dropped.
            if (listener != null) {
                listener.onResponseReceived(response);
            }
        }
    }

    /**
     * Delegates the request of registering a payment to the merchant.
     * @param saveCard false if the user does not want to save the card
     */
    public void registerPayment(boolean saveCard, CardProcessLauncherInput cardInput) {
        // Each call starts a new thread, so two calls run two independent registrations.
        PaymentRegistrationTask paymentTask = new PaymentRegistrationTask(saveCard, cardInput);
        new Thread(paymentTask).start();
    }

    /**
     * Task responsible of registering a user's payment.
     * Called from a  worker thread.
     */
    @Deprecated
    public class PaymentRegistrationTask implements Runnable {
        public CardProcessLauncherInput cardInput;
        public PayPalActivityLauncherInput payPalInput;
        /**
         * Stays false for the PayPal constructor, whose registration call takes no save flag.
         */
        public boolean saveCard = false;

        @Deprecated
        public PaymentRegistrationTask(PayPalActivityLauncherInput payPalInput) {
            this.payPalInput = payPalInput;
        }

        @Deprecated
        public PaymentRegistrationTask(Boolean saveCard, CardProcessLauncherInput cardInput) {
            this.saveCard = saveCard;
            this.cardInput = cardInput;
        }

        @Override
        public void run() {
            // The card input takes priority over the PayPal input, and the SDK's register handler
            // is used only when both are null.
            if (cardInput != null) {
                cardInput.registerPayment(saveCard, new TransactionCallback(){
                    @Override
                    public void successWithTransactionIDAndRedirectURL(String transactionID, Uri redirectURL) {
                        // The redirect URL is logged before the listener check, so it is logged
                        // even when no listener will receive it.
                        LogUtils.logI("CardPayRedirectURL " + redirectURL);

                        if (listener == null) {
                                return;
                        }
                        listener.onTransactionReady(
                                new TransactionInfo(transactionID, redirectURL.toString()));
                    }

                    @Override
                    public void failureWithError(Parcelable error) {
                        if (listener == null) {
                            return;
                        }
                        // The error parcel is not forwarded; the listener only sees null, just as
                        // for a missing register handler.
                        listener.onTransactionReady(null);
                    }
                });
            } else if (payPalInput != null) {
                payPalInput.registerPayment(new TransactionCallback(){
                    @Override
                    public void successWithTransactionIDAndRedirectURL (String transactionID, Uri redirectURL){
                        LogUtils.logI("PayPalRedirectURL " + redirectURL);
                        if (listener == null) {
                            return;
                        }
                        listener.onTransactionReady(
                                new TransactionInfo(transactionID, redirectURL.toString()));
                    }

                    @Override
                    public void failureWithError(Parcelable error) {
                        if (listener == null) {
                            return;
                        }
                        listener.onTransactionReady(null);
                    }
                });
            } else {
                // Send request to merchant
                if (PiaSDK.getInstance().getRegisterPaymentHandler() != null) {
                    // The register handler is called synchronously on this worker thread, and its
                    // TransactionInfo is passed on unchanged, null included.
                    TransactionInfo transactionInfo = PiaSDK.
                            getInstance().
                            getRegisterPaymentHandler().
                            doRegisterPaymentRequest(saveCard);
                    if (listener != null) {
                        listener.onTransactionReady(transactionInfo);
                    }
                } else {
                    if (listener != null) {
                        listener.onTransactionReady(null);
                    }
                }
            }
        }
    }

    /**
     * Sends the card data for a registered transaction.
     * @param merchant the merchant info
     *
     * @param card the card information, or {@code null} to use only the transaction and merchant ids
     */
    public void postCardData(final MerchantInfo merchant,
                      final TransactionInfo transaction,
                      final Card card,
                      final String cvc) {
        // merchant and transaction are dereferenced on both branches, so neither may be null.
        Call<String> call;
        if (card == null) { // without card data only the transaction id, merchant id and optional cvc are sent
            // A null or empty cvc selects the overload that sends no cvc at all.
            if (cvc != null && !cvc.equals("")) {
                call = cardApi.cardService.postCardData(PiaSDK.platformTag(), transaction.getTransactionId(), cvc, merchant.getMerchantId());
            } else {
                call = cardApi.cardService.postCardData(PiaSDK.platformTag(), transaction.getTransactionId(), merchant.getMerchantId());
            }
        } else {
            // In SimpleDateFormat, "MM" is the month ("mm" would be minutes), so this pattern
            // formats the two-digit month followed by the two-digit year.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMyy");
            // Two digits for the month and two for the year always produce a four-character
            // string.
            String expiryDateString = dateFormat.format(card.getExpiryDate());
            String dnkOverrideParameter = null;

            // The override is set only when the PAN starts with "4571" and the card scheme
            // excludes co-branded Dankort cards; otherwise null is sent.
            if (card.getPan().startsWith("4571") &&
                    CardScheme.Companion.excludesCard(CardType.CO_BRANDED_DANKORT)) {
                dnkOverrideParameter = "3";
            }
            call = cardApi.cardService.postCardData(
                    PiaSDK.platformTag(),
                    card.getPan(), expiryDateString,
                    card.getSecurityCode(),
                    transaction.getTransactionId(),
                    merchant.getMerchantId(),
                    dnkOverrideParameter
            );
        }
        // Enqueue runs the request asynchronously, and the result reaches the listener through
        // responseHandler.
        call.enqueue(new CardPaymentCallback(responseHandler,transaction));
    }

    /**
     * Provides the shared ApiClient, creating it on first use.
     */
    public static class ApiClientProvider {
        public ApiClient getInstance() {
            // Later calls return the same ApiClient.instance, so every presenter built this way
            // shares one client.
            if (ApiClient.instance == null) {
                ApiClient.instance = new ApiClient();
            }
            return ApiClient.instance;
        }
    }
}
