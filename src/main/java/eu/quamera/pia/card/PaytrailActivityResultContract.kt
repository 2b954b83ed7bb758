package eu.quamera.pia.card

import sdk.core.common.WebviewResultContract
import androidx.activity.result.contract.ActivityResultContract
import eu.quamera.pia.PaytrailError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.webview.PaytrailActivity

/**
 * Cancellation is built with an empty transaction ID and the reason passed in by the base contract.
 */
class PaytrailActivityResultContract :
    WebviewResultContract<PaytrailActivityLauncherInput, ProcessResult<out PaytrailError>, PaytrailActivity>(
        PaytrailActivity::class.java,
        { ProcessResult.Cancellation("", it) }) {

    companion object {
        /**
         * The cast only narrows the out-projected result type to the invariant one that callers
         * expect.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun invoke(): ActivityResultContract<PaytrailActivityLauncherInput, ProcessResult<PaytrailError>> =
            PaytrailActivityResultContract() as ActivityResultContract<PaytrailActivityLauncherInput, ProcessResult<PaytrailError>>
    }
}
