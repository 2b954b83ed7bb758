package eu.quamera.pia.card

import android.net.Uri
import android.os.Parcelable

/**
 * Answer of the merchant's payment registration: the transaction with its redirect URL, or an error.
 */
interface TransactionCallback {
    /**
     * redirectURL arrives as a Uri, while TransactionInfo keeps its URLs as Strings.
     */
    fun successWithTransactionIDAndRedirectURL(transactionID: String, redirectURL: Uri)
    /**
     * error may be null.
     */
    fun failureWithError(error: Parcelable?)
}
