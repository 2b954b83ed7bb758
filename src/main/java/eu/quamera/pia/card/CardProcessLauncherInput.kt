package eu.quamera.pia.card

import android.os.Parcelable
import java.io.Serializable

sealed interface CardProcessLauncherInput: Serializable {
    val cardProcess: CardProcess
    val isCVCRequired: Boolean
    /**
     * The registration error caught from the callback, as stored on the input.
     */
    val capturedRegistrationError: Parcelable?
    val capturedTransactionID: String?
    fun registerPayment(shouldStoreCard: Boolean, transactionCallback: TransactionCallback)
}
