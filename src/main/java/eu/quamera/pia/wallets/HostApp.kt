/*
 * Holds process-wide state for one app switch. prepareAppSwitch keeps the listener weakly, records
 * the progress-indicator choice, and stores the activity to relaunch in private shared preferences
 * keyed by wallet scheme. Only that stored name lasts beyond the process; the listener and
 * receiver fields are held in memory.
 */
package eu.quamera.pia.wallets

import android.content.Context
import android.os.ResultReceiver
import java.lang.ref.WeakReference

internal object HostApp {
    var appSwitchListener: WeakReference<MobileWalletListener>? = null
        private set
    var resultReceiver: ResultReceiver? = null
    var showsSDKProgressIndicator: Boolean = false
        private set

    fun prepareAppSwitch(
        wallet: MobileWallet,
        listener: MobileWalletListener,
        shouldShowProgressIndicator: Boolean,
        launchReceiverActivityName: String?,
        context: Context
    ) {
        showsSDKProgressIndicator = shouldShowProgressIndicator
        appSwitchListener = WeakReference(listener)
        setLaunchReceiverActivityNameForWallet(wallet, launchReceiverActivityName, context)
    }

    fun setLaunchReceiverActivityNameForWallet(wallet: MobileWallet, name: String?, context: Context) {
        // commit writes synchronously. A null name leaves no value under the key, so
        // redirectReceiverActivityName then returns null.
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).edit().putString(wallet.scheme, name).commit()
    }

    fun redirectReceiverActivityName(wallet: MobileWallet, context: Context) =
        context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getString(wallet.scheme, null)
}
