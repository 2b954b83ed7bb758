package app.sdk.internal.network;

import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns the backend's answer to posted card data into a {@link PostCardDataResponse} for the
 * handler. The parsing comes with the card payment issue.
 */
public class CardPaymentCallback implements Callback<String> {
    public final ResponseHandler<PostCardDataResponse> handler;
    public final TransactionInfo transaction;

    public CardPaymentCallback(ResponseHandler<PostCardDataResponse> handler, TransactionInfo transaction) {
        this.handler = handler;
        this.transaction = transaction;
    }

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
    }
}
