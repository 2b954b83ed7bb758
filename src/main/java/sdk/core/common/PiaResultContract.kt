package sdk.core.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import eu.quamera.pia.ProcessResult
import eu.quamera.pia.data.model.PiaResult
import java.io.Serializable

/**
 * Starts the SDK screen [activityClass] with the launcher input and reads the [ProcessResult] it
 * finishes with. No result (the screen was left without one) gives [cancellation]'s result.
 */
open class PiaResultContract<I : Serializable, O, A : Activity>(
    private val activityClass: Class<A>,
    private val cancellation: (String) -> ProcessResult<*>,
) : ActivityResultContract<I, O>() {

    /**
     * The screen reads the input back under LAUNCHER_INPUT_INTENT_KEY, so both sides must use this
     * key.
     */
    override fun createIntent(context: Context, input: I): Intent =
        Intent(context, activityClass).putExtra(LAUNCHER_INPUT_INTENT_KEY, input)

    @Suppress("UNCHECKED_CAST")
    override fun parseResult(resultCode: Int, intent: Intent?): O {
        // resultCode is not read: a ProcessResult in the intent counts whatever the code, and no
        // intent or no extra gives the cancellation result. The cast to O is unchecked, so O must
        // fit the screen's ProcessResult.
        val result = intent?.getSerializableExtra(PROCESS_RESULT_INTENT_KEY) as ProcessResult<*>?
        return (result ?: cancellation(CANCELLATION_REASON)) as O
    }

    companion object {
        /** Extra of the starting intent holding the launcher input. */
        const val LAUNCHER_INPUT_INTENT_KEY = "LAUNCHER_INPUT_INTENT_KEY"
        /** Extra of the result intent holding the [ProcessResult]. */
        const val PROCESS_RESULT_INTENT_KEY = "PROCESS_RESULT_INTENT_KEY"
        /** Extra of the result intent holding the legacy PiaResult. */
        const val PIA_RESULT_INTENT_KEY = "PIA_RESULT_INTENT_KEY"
        /**
         * Reason handed to cancellation when nothing came back.
         */
        const val CANCELLATION_REASON = "User cancelled"

        /** The result intent an SDK screen finishes with: both results under their keys. */
        @JvmStatic
        fun resultIntent(processResult: ProcessResult<*>, piaResult: PiaResult): Intent =
            Intent().putExtra(PROCESS_RESULT_INTENT_KEY, processResult)
                .putExtra(PIA_RESULT_INTENT_KEY, piaResult)
    }
}
