/*
 * Holds a serializable merchant ID and environment; isTest defaults to true exactly when the
 * environment is TEST.
 */
package eu.quamera.pia.card

import android.util.Pair
import eu.quamera.pia.PiaSDK
import java.io.Serializable

data class MerchantDetails constructor(
    val merchantID : String,
    val environment: PiaSDK.Environment,
    val isTest: Boolean = environment == PiaSDK.Environment.TEST
): Serializable {

    /**
     * Unpacks an Android Pair, so isTest keeps its default.
     */
    constructor(merchantIDAndEnvironmentPair: Pair<String, PiaSDK.Environment>) : this(merchantIDAndEnvironmentPair.first, merchantIDAndEnvironmentPair.second) {
    }
}
