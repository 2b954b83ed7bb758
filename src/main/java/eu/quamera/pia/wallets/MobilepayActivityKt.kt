package eu.quamera.pia.wallets

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

internal fun loadMobilePayURL(
    webView: WebView,
    wallet: WalletIntentData,
    mobilePayURLCallback: (Result<Uri, MobileWalletError>) -> Unit
) {
    // The MobilePay web page needs JavaScript and DOM storage to reach the app redirect.
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true

    var callbackRef: ((Result<Uri, MobileWalletError>) -> Unit)? = mobilePayURLCallback

    // Force the callback to only be called once
    val callback = { result: Result<Uri, MobileWalletError> ->
        try {
            val callback = callbackRef
            callback?.invoke(result)
        } finally {
            callbackRef = null
        }
    }

    webView.webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Only a navigation to the wallet's own scheme counts as success; other URLs keep
            // loading in the page.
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
            // The shared NETWORK_ERROR value is mutated, so its description and data reflect the
            // most recent failure.
            val piaError = MobileWalletError.NETWORK_ERROR
            piaError.description = "Error loading request: ${request?.url}"
            piaError.data = error
            callback(Failure(piaError))
            super.onReceivedError(view, request, error)
        }

        // Any HTTP error response, including one for a sub-resource, ends the flow as a failure.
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

    webView.loadUrl(wallet.walletURL.toString())
}
