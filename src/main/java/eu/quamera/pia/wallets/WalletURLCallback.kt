/*
 * Receives the registration's outcome: the wallet URL, or any error object.
 */
package eu.quamera.pia.wallets

import android.net.Uri

interface WalletURLCallback {
    fun successWithWalletURL(url: Uri)
    fun failureWithError(receivedError: Any?)
}
