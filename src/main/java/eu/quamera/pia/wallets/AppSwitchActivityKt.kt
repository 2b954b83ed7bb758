@file:JvmName("AppSwitchActivityKt")

package eu.quamera.pia.wallets

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver

val resultReceiverKey = "resultReceiverKey"
val redirectResultKey = "redirectResultKey"
val walletDataKey = "WalletIntentData"
val LAUNCHER_REDIRECT_INTENT_KEY = "LAUNCHER_REDIRECT_INTENT_KEY"
val walletAppLifecycleKey = "walletAppLifecycleKey"

internal fun Context.canOpenAppForWallet(wallet: MobileWallet) =
    when (wallet) {
        MobileWallet.MOBILEPAY -> canOpenAppForScheme(wallet.scheme)
        else -> {
            // For wallets other than MOBILEPAY the scheme string is a package name, so a failed
            // lookup means it is not installed.
            val packageInfo = tryOrNull {
                packageManager.getPackageInfo(wallet.scheme, 0)
            }
            packageInfo != null
        }
    }

/**
 * True when at least one activity is registered as a default handler for the scheme's URLs.
 */
fun Context.canOpenAppForScheme(scheme: String): Boolean {
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("$scheme://")
    val list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
    return list.isNotEmpty()
}

/**
 * Catches every Throwable, errors included, and turns it into null.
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
    // The key includes the wallet name, for example "LAUNCHER_REDIRECT_INTENT_KEY_VIPPS", so each
    // wallet reads only its own result.
    putExtra("${LAUNCHER_REDIRECT_INTENT_KEY}_$wallet", result)
}

fun Intent.redirectResultLaunchedBy(wallet: MobileWallet): RedirectResult? =
    this.getSerializableExtra("${LAUNCHER_REDIRECT_INTENT_KEY}_$wallet") as? RedirectResult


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
