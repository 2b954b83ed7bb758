package eu.quamera.pia.card

import android.os.Parcelable
import java.io.Serializable

sealed interface CardProcessLauncherInput: Serializable {
    val cardProcess: CardProcess
    val isCVCRequired: Boolean
    /**
     * Settable so that the registration error caught from the callback can be stored on the input.
     */
    var capturedRegistrationError: Parcelable?
    val capturedTransactionID: String?
    fun registerPayment(shouldStoreCard: Boolean, transactionCallback: TransactionCallback)
}
