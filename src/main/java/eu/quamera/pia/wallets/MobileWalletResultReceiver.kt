/*
 * Forwards the outcome of an app-switch wallet, unpacked from the result Bundle, to a weakly held
 * listener as a redirect, failure or interruption for this wallet.
 */
package eu.quamera.pia.wallets

import android.os.Bundle
import android.os.ResultReceiver
import eu.quamera.pia.PiaSDK
import java.lang.ref.WeakReference

/**
 * ResultReceiver handling results of app-switch wallets
 */
internal class MobileWalletResultReceiver(
    val listener: WeakReference<MobileWalletListener>,
    val wallet: MobileWallet
) :
    ResultReceiver(null) {
    public override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        super.onReceiveResult(resultCode, resultData)
        val result: RedirectResult? =
            if (resultData != null) resultData.redirectResult() else null
        // If the listener was garbage-collected, or the Bundle was null, the result is dropped
        // without any call.
        val listener = this.listener.get() ?: return
        if (result is MobileWalletSuccess) {
            listener.onMobileWalletRedirect(wallet)
        } else if (result is MobileWalletFailure) {
            // Only the failure path dismisses the progress indicator.
            PiaSDK.dismissProgressIndicator()
            listener.onMobileWalletAppSwitchFailure(wallet, result.error)
        } else if (result is MobileWalletInterruption) {
            listener.onMobileWalletRedirectInterrupted(wallet)
        }
    }
}
