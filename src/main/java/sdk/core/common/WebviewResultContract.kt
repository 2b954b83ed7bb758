package sdk.core.common

import android.app.Activity
import eu.quamera.pia.ProcessResult
import java.io.Serializable

/**
 * The result contract of the web-view payment screens (PayPal, Paytrail).
 */
open class WebviewResultContract<I : Serializable, O, A : Activity>(
    activityClass: Class<A>,
    cancellation: (String) -> ProcessResult<*>,
) : PiaResultContract<I, O, A>(activityClass, cancellation)
