/*
 * Binds PayPalActivity to a launcher contract through the shared webview base, turning a
 * cancellation into ProcessResult.Cancellation with an empty transaction ID and the lambda's
 * argument.
 */
package eu.quamera.pia.card

import sdk.core.common.WebviewResultContract
import androidx.activity.result.contract.ActivityResultContract
import eu.quamera.pia.PayPalError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.webview.PayPalActivity

class PayPalActivityResultContract :
    WebviewResultContract<PayPalActivityLauncherInput, ProcessResult<out PayPalError>, PayPalActivity>(
        PayPalActivity::class.java,
        { ProcessResult.Cancellation("", it) }) {

    companion object {
        /**
         * The unchecked cast only narrows the out-projected result to ProcessResult<PayPalError>
         * for callers needing that exact type.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun invoke(): ActivityResultContract<PayPalActivityLauncherInput, ProcessResult<PayPalError>> =
            PayPalActivityResultContract() as ActivityResultContract<PayPalActivityLauncherInput, ProcessResult<PayPalError>>
    }
}
