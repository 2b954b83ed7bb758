/*
 * Result case holding a value, with failure type Nothing, that only this module can construct.
 */
package eu.quamera.pia.wallets

data class Success<out T>
internal constructor(
    val value: T,
) : Result<T, Nothing>()
