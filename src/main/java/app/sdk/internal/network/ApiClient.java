package app.sdk.internal.network;

import retrofit2.Call;

/**
 * The payment backend's client. The Retrofit service, with the backend's base URL, comes with
 * the card payment issue.
 */
public class ApiClient {
    public static ApiClient instance;

    public CardService cardService;

    /** Posts card data (or only the transaction) for a registered transaction. */
    public interface CardService {
        Call<String> postCardData(String platformTag, String transactionId, String cvc, String merchantId);

        Call<String> postCardData(String platformTag, String transactionId, String merchantId);

        Call<String> postCardData(String platformTag, String pan, String expiryMMYY, String securityCode,
                                  String transactionId, String merchantId, String dnkOverride);
    }
}
