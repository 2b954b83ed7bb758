/*
 * Carries the payment registration and the wallet process to the AppSwitchActivity, where
 * launchFrom asks the registration for a wallet URL. On success the wallet app is launched; on
 * failure the activity is finished and the listener gets the error. Both paths run on the UI
 * thread and clear the held wallet process at the end. The registration holder is cleared as soon
 * as registerPayment returns.
 */
package eu.quamera.pia.wallets

import android.net.Uri
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.assertDebug
import pia.internal.core.ClearableHolder
import java.io.Serializable

class WalletAppLifecycle(
    internal val trackedPaymentRegistration: ClearableHolder<WalletPaymentRegistration>,
    internal val trackedWalletProcess: ClearableHolder<PaymentProcess.WalletPayment>,
    internal val shouldShowProgressIndicator: Boolean,
) : Serializable {

    /**
     * Throws if the holder returns null, so each callback path reads the process before it clears
     * the holder.
     */
    private val walletProcess
        get() = trackedWalletProcess.get()!!

    fun <T> launchFrom(appSwitchActivity: T)
            where T : AppSwitchActivity {
        val paymentRegistration = trackedPaymentRegistration.get()
        assertDebug(
            this,
            paymentRegistration != null,
            "Instance of WalletPaymentRegistration must not be null",
        )
        // If the registration is null, the safe call skips registration, so neither callback runs
        // and nothing is launched or reported.
        paymentRegistration?.registerPayment(object : WalletURLCallback {

            override fun successWithWalletURL(url: Uri) {
                launchWithWalletURL(url, appSwitchActivity)
            }

            override fun failureWithError(receivedError: Any?) {
                // The raw error from the registration is attached as the data of the reported
                // error.
                dismissWithRegistrationError(MobileWalletError.INVALID_WALLET_URL.apply {
                    description = "Registration failure"
                    this.data = receivedError
                }, appSwitchActivity)
            }
        })
        // Callbacks may arrive after this clear; they only use the wallet process, not the
        // registration.
        trackedPaymentRegistration.clear()
    }

    private fun <T> dismissWithRegistrationError(
        error: MobileWalletError,
        activity: T,
    ) where T : AppSwitchActivity {
        // The callback may come from any thread, so the activity and the listener are handled on
        // the UI thread.
        activity.runOnUiThread {
            activity.finish()
            val wallet = walletProcess
            wallet.listener.onMobileWalletAppSwitchFailure(wallet.wallet, error)
            // The indicator is dismissed only if it was requested when the process was launched.
            if (shouldShowProgressIndicator) {
                PiaSDK.dismissProgressIndicator()
            }
            trackedWalletProcess.clear()
        }
    }

    private fun <T> launchWithWalletURL(
        walletURL: Uri,
        activity: T,
    ) where T : AppSwitchActivity {
        activity.runOnUiThread {
            val scheme = walletProcess.wallet.scheme
            // The wallet's scheme is paired with the received URL to build the intent data for the
            // app launch.
            val intentData = WalletIntentData(scheme, walletURL)
            activity.launchApp(intentData)
            trackedWalletProcess.clear()
        }
    }
}
