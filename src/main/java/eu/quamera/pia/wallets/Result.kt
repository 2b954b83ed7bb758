package eu.quamera.pia.wallets

/**
 * The outcome of a wallet step: a [Success] with a value or a [Failure] with an error.
 */
sealed class Result<out V, out E>
