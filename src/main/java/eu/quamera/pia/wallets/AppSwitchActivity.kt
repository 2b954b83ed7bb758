/*
 * Runs the screen that switches from the host app to a wallet app and reports how the switch
 * ended. An intent that carries a result receiver starts the wallet launch, and any other intent
 * counts as the wallet's redirect back. Every outcome passes through dismissWithResult. If the
 * listener is still alive, it sends a bundle to the stored receiver; otherwise it starts the
 * host's registered activity. Then the screen finishes. The file-level extensions define the
 * intent and bundle keys these hand-offs use.
 */
@file:JvmName("AppSwitchActivityKt")

package eu.quamera.pia.wallets

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import eu.quamera.pia.PiaSDK
import eu.quamera.pia.assertDebug
import java.lang.ref.WeakReference

/**
 * Subclasses supply the wallet, the way to open it and the content view. The starting intent must
 * carry a WalletAppLifecycle, which is asserted in debug and then launched from this activity.
 */
abstract class AppSwitchActivity : Activity() {
    /**
     * Set after openApp returns and cleared by dismissWithResult. onResume reads it to report a
     * return that brought no redirect.
     */
    var isWaitingForRedirect = false
    abstract val mobileWallet: MobileWallet
    private fun didReceiveIntent(intent: Intent?) {
        // While PiASDK reports a transaction in progress, the intent is ignored and the screen
        // closes without sending any result.
        if (PiASDK.isTransactionInProgress()) {
            finish()
            return
        }
        val resultReceiver = intent?.resultReceiver()
        // Only the launching intent carries a receiver. It is stored in HostApp so that
        // dismissWithResult can still reach it when a later redirect intent arrives.
        if (resultReceiver != null) {
            HostApp.resultReceiver = resultReceiver
            launchApp(intent.walletData())
        } else  {
            // Any intent without a receiver, including a null one, is taken as the wallet's
            // redirect and reported as success.
            didOpenFromRedirect(intent)
        }
    }

    open fun launchApp(wallet: WalletIntentData?) {
        // A missing wallet payload returns without launching anything or reporting a result.
        wallet ?: return
        // Check that the wallet app is installed on the device
        if (canOpenAppForScheme(wallet.walletURL.scheme.toString())) {
            openApp(wallet)
            isWaitingForRedirect = true
        } else {
            // apply writes the scheme-specific description onto the WALLET_APP_NOT_FOUND constant
            // itself, and the failure carries that constant.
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

    /**
     * Open so that subclasses can change how a return without a redirect is reported. By default
     * it sends MobileWalletInterruption.
     */
    open fun didInterruptRedirect() {
        val result = MobileWalletInterruption
        dismissWithResult(result)
    }

    /**
     * Clears the waiting flag before reporting. With a live listener, the result goes to the
     * stored receiver under code 1004; otherwise the host's registered activity is started. In
     * both cases the activity finishes.
     */
    fun <Result: RedirectResult> dismissWithResult(result: Result) {
        isWaitingForRedirect = false
        val receiver = HostApp.resultReceiver
        if (HostApp.appSwitchListener?.get() != null) {
            val bundle = Bundle().apply {
                setRedirectResult(result)
            }
            receiver!!.send(1004, bundle)
        } else {
            launchHostActivityWith(result)
        }
        finish()
    }

    fun <Result: RedirectResult> launchHostActivityWith(result: Result) {
        // The activity name is read from shared preferences under the wallet's scheme. If none was
        // registered, nothing is started and the result is not delivered anywhere.
        val redirectReceiverActivityName = HostApp.redirectReceiverActivityName(mobileWallet, this)
        redirectReceiverActivityName?.let { activityName ->
            val activityClass = Class.forName(activityName)
            val intent = Intent(this, activityClass)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // The extra key includes the wallet's name. For example, MOBILEPAY gives
            // LAUNCHER_REDIRECT_INTENT_KEY_MOBILEPAY, which redirectResultLaunchedBy reads back.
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
        // A weak static reference to the most recently created instance, so other code can reach
        // it without keeping it alive.
        instance = WeakReference(this)
        setAppswitchActivityContentView()
        didReceiveIntent(intent)
        if (HostApp.showsSDKProgressIndicator) {
            PiaSDK.addProgressIndicator(this)
        }
        assertDebug(this, intent.walletAppLifecycle() != null, "WalletAppLifecycle must be set")
        // launchFrom runs only when the extra reads back as a WalletAppLifecycle; otherwise it is
        // skipped after the debug assertion.
        intent.walletAppLifecycle()?.launchFrom(this)
    }

    // Gets called when the redirect from a wallet (App or Web) is caught when System Activity is in single-top mode & the activity is also currently running on the top of the activity stack.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        didReceiveIntent(intent)
    }

    // Gets called in each case when the user device returns to the host activity - even when the user pressed Back
    override fun onResume() {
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

/**
 * The launching side and this activity must use the same key strings for the hand-off to find its
 * extras.
 */
val resultReceiverKey = "resultReceiverKey"
val redirectResultKey = "redirectResultKey"
val walletDataKey = "WalletIntentData"
val LAUNCHER_REDIRECT_INTENT_KEY = "LAUNCHER_REDIRECT_INTENT_KEY"
val walletAppLifecycleKey = "walletAppLifecycleKey"

/**
 * MobilePay is checked by whether its URL scheme is handled. Other wallets are checked by whether
 * a package named by their scheme string is installed, and any lookup exception counts as not
 * installed.
 */
internal fun Context.canOpenAppForWallet(wallet: MobileWallet) =
    when (wallet) {
        MobileWallet.MOBILEPAY -> canOpenAppForScheme(wallet.scheme)
        else -> {
            val packageInfo = tryOrNull {
                packageManager.getPackageInfo(wallet.scheme, 0)
            }
            packageInfo != null
        }
    }

fun Context.canOpenAppForScheme(scheme: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("$scheme://")
    val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return list.isNotEmpty()
}

/**
 * Catches every Throwable, errors included, and returns null in its place.
 */
inline fun <T> tryOrNull(expression: () -> T): T? =
    try {
        expression()
    } catch (t: Throwable) {
        null
    }

fun Intent.setResultReceiver(receiver: ResultReceiver) {
    putExtra(resultReceiverKey, receiver)
}

fun Intent.resultReceiver(): ResultReceiver? =
    this.getParcelableExtra(resultReceiverKey)

fun Intent.setWalletData(walletData: WalletIntentData) {
    putExtra(walletDataKey, walletData)
}

fun Intent.walletData(): WalletIntentData? =
    this.getParcelableExtra(walletDataKey)

fun Intent.setRedirectResultLaunchedBy(wallet: MobileWallet, result: RedirectResult) {
    putExtra("${LAUNCHER_REDIRECT_INTENT_KEY}_$wallet", result)
}

/**
 * Returns null when the extra is missing or is not a RedirectResult.
 */
fun Intent.redirectResultLaunchedBy(wallet: MobileWallet): RedirectResult? =
    this.getSerializableExtra("${LAUNCHER_REDIRECT_INTENT_KEY}_$wallet") as? RedirectResult


/**
 * This is the bundle form used on the ResultReceiver path, and redirectResult reads it back.
 */
fun Bundle.setRedirectResult(result: RedirectResult) {
    putSerializable(redirectResultKey, result)
}

fun Bundle.redirectResult(): RedirectResult? =
    this.getSerializable(redirectResultKey) as? RedirectResult

fun Intent.setWalletAppLifecycle(walletAppLifecycle: WalletAppLifecycle) {
    putExtra(walletAppLifecycleKey, walletAppLifecycle)
}

fun Intent.walletAppLifecycle(): WalletAppLifecycle? =
    this.getSerializableExtra(walletAppLifecycleKey) as? WalletAppLifecycle
