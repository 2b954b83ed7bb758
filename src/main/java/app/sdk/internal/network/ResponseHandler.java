package app.sdk.internal.network;

/** Receives a parsed backend answer. */
public interface ResponseHandler<T> {
    /**
     * CardPaymentCallback calls this once per request, failures included.
     */
    void onResponse(T response);
}
