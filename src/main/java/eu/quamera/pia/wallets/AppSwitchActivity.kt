package eu.quamera.pia.wallets

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.assertDegub
import java.lang.ref.WeakReference

abstract class AppSwitchActivity : Activity() {
    var isWaitingForRedirect = false
    abstract val mobileWallet: MobileWallet
    /**
     * A transaction already in progress makes this launch a no-op. An intent carrying a result
     * receiver starts a wallet; any other intent is treated as the wallet's redirect back.
     */
    private fun didReceiveIntent(intent: Intent?) {
        if (PiASDK.isTransactionInProgress()) {
            finish()
            return
        }
        val resultReceiver = intent?.resultReceiver()
        if (resultReceiver != null) {
            HostApp.resultReceiver = resultReceiver
            launchApp(intent.walletData())
        } else  {
            didOpenFromRedirect(intent)
        }
    }

    open fun launchApp(wallet: WalletIntentData?) {
        wallet ?: return
        // Check that the wallet app is installed on the device
        if (canOpenAppForScheme(wallet.walletURL.scheme.toString())) {
            openApp(wallet)
            // Set only after openApp, so a later onResume with this still true means the user came
            // back without a redirect.
            isWaitingForRedirect = true
        } else {
            // The enum constant is shared, so this description stays on it for every later user of
            // WALLET_APP_NOT_FOUND.
            didFailToLaunchWalletApp(MobileWalletError.WALLET_APP_NOT_FOUND.apply {
                description = "The wallet app for scheme: ${wallet.walletURL.scheme} is not found in the device"
            })
        }
    }
    abstract fun openApp(wallet: WalletIntentData)

    fun didFailToLaunchWalletApp(error: MobileWalletError) {
        val result = MobileWalletFailure(error)
        dismissWithResult(result)
    }

    fun didOpenFromRedirect(redirectIntent: Intent?) {
        val result = MobileWalletSuccess
        dismissWithResult(result)
    }

    open fun didInterruptRedirect() {
        val result = MobileWalletInterruption
        dismissWithResult(result)
    }

    /**
     * With a live listener the result goes through the stored receiver; without one the configured
     * host activity is started instead. This activity always finishes afterwards.
     */
    fun <Result: RedirectResult> dismissWithResult(result: Result) {
        isWaitingForRedirect = false
        val receiver = HostApp.resultReceiver
        if (HostApp.appSwitchListener?.get() != null) {
            val bundle = Bundle().apply {
                setRedirectResult(result)
            }
            // Assumes a receiver was stored whenever a listener is alive; a null receiver throws
            // here.
            receiver!!.send(1004, bundle)
        } else {
            launchHostActivityWith(result)
        }
        finish()
    }

    fun <Result: RedirectResult> launchHostActivityWith(result: Result) {
        // A null name, meaning none was saved for this wallet's scheme, means no host activity is
        // started.
        val redirectReceiverActivityName = HostApp.redirectReceiverActivityName(mobileWallet, this)
        redirectReceiverActivityName?.let { activityName ->
            val activityClass = Class.forName(activityName)
            val intent = Intent(this, activityClass)
            // Needed because the host activity may be launched after this one finishes, in a task
            // of its own.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.setRedirectResultLaunchedBy(mobileWallet, result)
            startActivity(intent)
            if (HostApp.showsSDKProgressIndicator) {
                PiaSDK.addProgressIndicator(this)
            }
        }
    }

    override fun onBackPressed() {/* to disable Back button*/}

    // Gets called when the redirect from a wallet (App or Web) is caught
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept weak so this static reference never keeps a finished activity alive.
        instance = WeakReference(this as AppSwitchActivity)
        setAppswitchActivityContentView()
        didReceiveIntent(intent)
        if (HostApp.showsSDKProgressIndicator) {
            PiaSDK.addProgressIndicator(this)
        }
        assertDegub(this, intent.walletAppLifecycle() != null, "WalletAppLifecycle must be set")
        intent.walletAppLifecycle()?.launchFrom(this)
    }

    // Gets called when the redirect from a wallet (App or Web) is caught when System Activity is in single-top mode & the activity is also currently running on the top of the activity stack.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        didReceiveIntent(intent)
    }

    // Gets called in each case when the user device returns to the host activity - even when the user pressed Back
    override fun onResume() {
        // Any resume while still waiting for a redirect, Back included, ends the flow as an
        // interruption.
        super.onResume()
        if (isWaitingForRedirect) {
            didInterruptRedirect()
        }
    }
    companion object {
        var instance: WeakReference<AppSwitchActivity>? = null
    }

    abstract fun setAppswitchActivityContentView()
}
