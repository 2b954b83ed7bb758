/*
 * Loads MobilePay's web page in a WebView to find the app URL before switching apps. When the page
 * navigates to a URL whose scheme equals the wallet scheme, that URL replaces the original and
 * goes to the inherited launchApp. A load or HTTP error instead reaches didFailToLaunchWalletApp.
 * loadMobilePayURL delivers at most one result, so whichever of app URL or error comes first wins.
 */
package eu.quamera.pia.wallets

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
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
            // With null intent data nothing is loaded and no result is reported.
            return
        }

        val webView: WebView = findViewById<View>(R.id.app_switch_webview) as WebView
        loadMobilePayURL(webView, walletIntentData) { result ->
            when (result) {
                is Success -> {
                    // Keeps the original scheme but swaps in the URL the page redirected to.
                    val wallet = WalletIntentData(walletIntentData.scheme, result.value)
                    super.launchApp(wallet)
                }
                is Failure -> {
                    didFailToLaunchWalletApp(result.error)
                }
            }
        }
    }

    /**
     * Hands the resolved URL to whichever app handles ACTION_VIEW for it.
     */
    override fun openApp(wallet: WalletIntentData) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = wallet.walletURL
        startActivity(intent)
    }
}

internal fun loadMobilePayURL(
    webView: WebView,
    wallet: WalletIntentData,
    mobilePayURLCallback: (Result<Uri, MobileWalletError>) -> Unit
) {
    // Set before the loadUrl call at the end, so the first load already runs with JavaScript and
    // DOM storage.
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true

    // Holds the caller's callback until the first result. The finally block clears it even if the
    // callback throws, so later redirects or errors become no-ops.
    var callbackRef: ((Result<Uri, MobileWalletError>) -> Unit)? = mobilePayURLCallback

    // Force the callback to only be called once
    val callback = { result: Result<Uri, MobileWalletError> ->
        try {
            callbackRef?.invoke(result)
        } finally {
            callbackRef = null
        }
    }

    webView.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Other schemes, such as https, just keep loading. After a match, the base class's
            // return value is still returned.
            if (wallet.scheme == request?.url?.scheme) {
                // App scheme detected - callback with URI
                callback(Success(request.url))
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            // Failed subresource loads land here too, so any error before the app URL is found
            // ends the flow as a failure.
            val piaError = MobileWalletError.NETWORK_ERROR
            piaError.description = "Error loading request: ${request?.url}"
            piaError.data = error
            callback(Failure(piaError))
            super.onReceivedError(view, request, error)
        }

        // HTTP error statuses fail the same way, with the response attached as data.
        override fun onReceivedHttpError(
            view: WebView?,
            request: WebResourceRequest?,
            errorResponse: WebResourceResponse?
        ) {
            val piaError = MobileWalletError.NETWORK_ERROR
            piaError.description = "Error loading request: ${request?.url}"
            piaError.data = errorResponse
            callback(Failure(piaError))
            super.onReceivedHttpError(view, request, errorResponse)
        }
    }

    // Starts the load; the result arrives later through the client's callbacks above.
    webView.loadUrl(wallet.walletURL.toString())
}
