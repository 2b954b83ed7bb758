package eu.quamera.pia.wallets

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import eu.quamera.pia.R

/**
 * Activity for handling MobilePay specific logic
 * - Loads webversion of MobilePay and monitors
 * - Handles Activity flow and Intent data
 */
internal class MobilepayActivity : AppSwitchActivity() {

    override val mobileWallet: MobileWallet
        get() = MobileWallet.MOBILEPAY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun setAppswitchActivityContentView() {
        setContentView(R.layout.activity_mobilepay_webview)
    }

    override fun launchApp(walletIntentData: WalletIntentData?) {
        // call super.launchApp with the final url once it is known

        if (walletIntentData == null) {
            // Without intent data there is nothing to load, so the wallet is never launched.
            return
        }

        val webView: WebView = findViewById<View>(R.id.app_switch_webview) as WebView
        // The real wallet URL is only known once the web page redirects to the app scheme, so
        // launching waits for this callback.
        loadMobilePayURL(webView, walletIntentData) { result ->
            when (result) {
                is Success -> {
                    // Keeps the original scheme but swaps in the URL captured from the web page.
                    val wallet = WalletIntentData(walletIntentData.scheme, result.value)
                    super.launchApp(wallet)
                }
                is Failure -> {
                    // Web loading errors are reported through the same failure path as a failed
                    // app switch.
                    didFailToLaunchWalletApp(result.error)
                }
            }
        }
    }

    override fun openApp(wallet: WalletIntentData) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = wallet.walletURL
        startActivity(intent)
    }
}
