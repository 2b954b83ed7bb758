package app.card.process;

import android.os.Bundle;
import android.os.Parcelable;

import eu.quamera.pia.CardProcessError;
import eu.quamera.pia.cardio.CreditCard;
import eu.quamera.pia.data.exception.PiaError;
import eu.quamera.pia.data.model.MerchantInfo;
import eu.quamera.pia.data.model.OrderInfo;
import eu.quamera.pia.network.model.Card;

import app.sdk.internal.ui.base.BaseProcessView;

/**
 * An interface connecting the presenter (business logic, example networking)
 * to the view (Android UI that users can interact with).
 */
@Deprecated
public interface CardProcessView extends BaseProcessView {

    /**
     * Show an error in the view.
     * @param revealError - error information to show
     * @param errorParcel - parcel created by a {@code CardProcessError} implementation
     */
    <T extends CardProcessError & Parcelable> void showError(PiaError revealError, T errorParcel);

    /**
     * Shows the registering state.
     */
    void showRegistering();

    /**
     * Show the card form summary.
     */
    void showCardReady();

    /**
     * Show the card form.
     */
    void showCardForm();

    /**
     * Reset the card form to its initial state.
     */
    void resetForm();

    /**
     * Return the Card obtained from the form.
     *
     * @return a Card
     */
    Card getCard();

    /**
     * Returns the security code as inserted by the user.
     *
     * @return the security code
     */
    String getCvc();

    /**
     * Returns the OrderInfo info as defined by the merchant.
     *
     * @return a OrderInfo object.
     */
    OrderInfo getOrderInfo();

    /**
     * Returns the MerchantInfo.
     *
     * @return a MerchantInfo object.
     */
    MerchantInfo getMerchantInfo();

    //show the success of transaction
    void showSuccess();

    //show the pending state of transaction
    void showPaymentPending();

    /**
     * Show the ThreeDSecure component
     * @param redirectHTML   The redirect HTML to show
     * @param redirectOkURL      The URL which signals the payment succeeded
     * @param redirectCancelURL  The URL which signals the payment failed
     */
    void showThreeDSecure(String redirectHTML, String redirectOkURL, String redirectCancelURL);

    /**
     * Method setting progress visibility
     * @param isVisible - param getting information about's progress visibility
     */
    void setProgressVisible(boolean isVisible);

    /**
     * Restores the view state.
     * @param savedInstanceState param keeping saved instance State
     */
    void restoreState(Bundle savedInstanceState);

    /**
     * Reports whether card scanning can be offered on this device or configuration.
     */
    boolean isScanAvailable();

    /**
     * Enables or disables the card scan feature.
     *
     * @param enabled whether the card scan feature is enabled
     */
    void setScanEnabled(boolean enabled);

    /**
     * Called with the card read by the scanner so the view can fill its form.
     */
    void onCardScanned(CreditCard creditCard);
}
