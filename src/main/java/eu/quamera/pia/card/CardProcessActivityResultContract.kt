/*
 * Result contract that launches PiaActivity and returns a ProcessResult. It gives the base class a
 * lambda that builds a Cancellation from an empty string and the lambda's argument.
 */
package eu.quamera.pia.card

import sdk.core.common.PiaResultContract
import androidx.activity.result.contract.ActivityResultContract
import eu.quamera.pia.CardProcessError
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.ui.main.PiaActivity

class CardProcessActivityResultContract: PiaResultContract<CardProcessActivityLauncherInput, ProcessResult<out CardProcessError>, PiaActivity>(
        PiaActivity::class.java,
        { ProcessResult.Cancellation("", it) }
) {
    companion object {
        /**
         * The cast turns the `out` projection into an invariant CardProcessError type; it is
         * unchecked and holds at runtime because of type erasure.
         */
        @Suppress("UNCHECKED_CAST")
        operator fun invoke(): ActivityResultContract<CardProcessActivityLauncherInput, ProcessResult<CardProcessError>> =
                CardProcessActivityResultContract() as ActivityResultContract<CardProcessActivityLauncherInput, ProcessResult<CardProcessError>>
    }
}
