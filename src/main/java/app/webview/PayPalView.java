/*
 * Callbacks the PayPal presenter drives: the spinner, opening the registered page, failing with an
 * error, and the backend's answer to the posted transaction.
 */
package app.webview;

import android.os.Bundle;
import android.os.Parcelable;

import eu.quamera.pia.PaymentErrorType;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.network.model.PostCardDataResponse;

/** The PayPal payment screen. */
public interface PayPalView {
    void restoreMerchantInfo(Bundle savedInstanceState);

    void showProgress(boolean isVisible);

    void onCardDataPosted(PostCardDataResponse response);

    MerchantInfo getMerchantInfo();

    <T extends PaymentErrorType & Parcelable> void failWithError(T errorType);

    /**
     * The presenter passes the registered page as both URLs and null HTML data.
     */
    void onRedirectWithLink(String urlToLoad, String redirectURL, String htmlData);
}
