package app.sdk.internal.network;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The payment backend's client: a Retrofit service posting card data for a registered
 * transaction. Its base URL is the one setting {@link #setBaseUrl(String)}.
 */
public class ApiClient {
    /** The backend this client talks to unless {@link #setBaseUrl(String)} says otherwise. */
    public static final String DEFAULT_BASE_URL = "https://api.terminal.example/";
    public static final String PLATFORM_HEADER = "X-Pia-Platform";
    public static final String CARD_DATA_PATH = "Terminal/carddata";

    /**
     * Read only when an ApiClient is constructed; a client already built keeps its URL.
     */
    private static String baseUrl = DEFAULT_BASE_URL;

    public static ApiClient instance;

    public CardService cardService;

    public ApiClient() {
        // Retrofit requires the base URL to end in "/". CARD_DATA_PATH is resolved relative to it.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        cardService = retrofit.create(CardService.class);
    }

    /** Points the clients made from now on at another backend; drops the shared client. */
    public static synchronized void setBaseUrl(String url) {
        // Clients built before this call keep the old URL.
        baseUrl = url;
        instance = null;
    }

    /**
     * Posts card data (or only the transaction) for a registered transaction; the answer is the
     * backend's JSON text. A null field is left out.
     */
    public interface CardService {
        /**
         * All three overloads post to the same path and differ only in which form fields they
         * send.
         */
        @FormUrlEncoded
        @POST(CARD_DATA_PATH)
        Call<String> postCardData(@Header(PLATFORM_HEADER) String platformTag,
                                  @Field("transactionId") String transactionId,
                                  @Field("securityCode") String cvc,
                                  @Field("merchantId") String merchantId);

        @FormUrlEncoded
        @POST(CARD_DATA_PATH)
        Call<String> postCardData(@Header(PLATFORM_HEADER) String platformTag,
                                  @Field("transactionId") String transactionId,
                                  @Field("merchantId") String merchantId);

        /**
         * The full card post: the only overload that sends pan and expiryDate.
         */
        @FormUrlEncoded
        @POST(CARD_DATA_PATH)
        Call<String> postCardData(@Header(PLATFORM_HEADER) String platformTag,
                                  @Field("pan") String pan,
                                  @Field("expiryDate") String expiryMMYY,
                                  @Field("securityCode") String securityCode,
                                  @Field("transactionId") String transactionId,
                                  @Field("merchantId") String merchantId,
                                  @Field("dnkOverride") String dnkOverride);
    }
}
