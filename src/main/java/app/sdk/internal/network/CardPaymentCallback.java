package app.sdk.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

import eu.quamera.pia.TerminalRequestError;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.exception.PiaErrorCode;
import eu.quamera.pia.data.model.TransactionInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;
import eu.quamera.pia.network.model.PostCardDataResponse.Status;
import eu.quamera.pia.utils.LogUtils;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns the backend's answer to posted card data into a {@link PostCardDataResponse} for the
 * handler. The answer is JSON: {@code status} (SUCCESS, THREEDSECURE or FAILURE), for
 * 3-D Secure {@code redirectHtml}, {@code redirectOkUrl} and {@code redirectCancelUrl}, for a
 * failure {@code errorMessage}. An HTTP error, an unreadable answer or no answer at all is a
 * FAILURE with the matching {@link TerminalRequestError}.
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
        handler.onResponse(parse(response));
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        // Reached when no HTTP answer came. The message may be null, which String.valueOf turns
        // into "null".
        LogUtils.logI("postCardData failed for transaction " + transaction.getTransactionId() + ": " + t);
        handler.onResponse(new PostCardDataResponse(Status.FAILURE,
                new PiaError(PiaErrorCode.REQUEST_FAILED, String.valueOf(t.getMessage())),
                new TerminalRequestError.Networking(t), null, null, null));
    }

    public PostCardDataResponse parse(Response<String> response) {
        if (!response.isSuccessful()) {
            // raw stays empty when there is no error body or it cannot be read.
            String raw = "";
            try {
                raw = response.errorBody() == null ? "" : response.errorBody().string();
            } catch (java.io.IOException ignored) {
                // the status code alone tells the error
            }
            return failure(new PiaError(PiaErrorCode.REQUEST_FAILED, response.code()),
                    new TerminalRequestError.BadRequest(response.code(), raw));
        }
        // A null body becomes "", which is not JSON, so it ends as UNKNOWN_TERMINAL_ERROR below.
        String body = response.body() == null ? "" : response.body();
        try {
            JSONObject json = new JSONObject(body);
            // A missing status throws JSONException and an unknown name throws
            // IllegalArgumentException; both end in the catch below. The name must match the
            // constant's case.
            Status status = Status.valueOf(json.getString("status"));
            if (status == Status.FAILURE) {
                // A missing errorMessage gives a null message. The whole body goes into the
                // terminal error.
                return failure(new PiaError(PiaErrorCode.TERMINAL_VALIDATION_ERROR, json.optString("errorMessage", null)),
                        new TerminalRequestError.ResponseContainsError(body));
            }
            // Every status other than FAILURE lands here. Each redirect field is null when absent.
            return new PostCardDataResponse(status, null, null,
                    json.optString("redirectHtml", null),
                    json.optString("redirectOkUrl", null),
                    json.optString("redirectCancelUrl", null));
        } catch (JSONException | IllegalArgumentException e) {
            return failure(new PiaError(PiaErrorCode.UNKNOWN_TERMINAL_ERROR, body),
                    new TerminalRequestError.ResponseContainsError(body));
        }
    }

    private static PostCardDataResponse failure(PiaError error, TerminalRequestError terminalError) {
        return new PostCardDataResponse(Status.FAILURE, error, terminalError, null, null, null);
    }
}
