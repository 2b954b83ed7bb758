package eu.quamera.pia.card

import android.net.Uri
import android.os.Parcelable
import eu.quamera.pia.assertDebug
import java.io.Serializable

/**
 * Stores the response from Payment Registration
 *
 *  needs to implement [Serializable]
 *  needs to have [captureResponse]
 */
sealed class RegistrationResponseCapture : Serializable {

    /**
     * Set only by the wrapping callback; stays null until a registration succeeds.
     */
    var capturedTransactionID: String? = null
        private set
    /**
     * Holds the registration error, which may itself be null even after a failure.
     */
    var capturedRegistrationError: Parcelable? = null
        private set

    /**
     * Used when registering the payment to capture the response.
     * The response can be both transaction ID and error.
     */
    var captureResponse: (TransactionCallback) -> TransactionCallback = {
        object : TransactionCallback {

            /**
             * The once-only check covers both fields, so success after failure or a second success
             * trips it.
             */
            override fun successWithTransactionIDAndRedirectURL(transactionID: String, redirectURL: Uri) {
                assertDebug(
                    this,
                    capturedTransactionID == null && capturedRegistrationError == null,
                    "Callback must be called only once"
                )
                // The result is recorded before forwarding, so it is visible while the wrapped
                // callback runs.
                capturedTransactionID = transactionID
                it.successWithTransactionIDAndRedirectURL(transactionID, redirectURL)
            }

            override fun failureWithError(error: Parcelable?) {
                assertDebug(
                    this,
                    capturedTransactionID == null && capturedRegistrationError == null,
                    "Callback must be called only once"
                )
                // The error is recorded before forwarding, so it is visible while the wrapped
                // callback runs.
                capturedRegistrationError = error
                it.failureWithError(error)
            }
        }
    }
}
