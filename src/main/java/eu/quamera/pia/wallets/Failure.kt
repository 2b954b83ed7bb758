/*
 * The error case of Result, carrying only the error value.
 */
package eu.quamera.pia.wallets

data class Failure<out T>(val error: T) : Result<Nothing, T>()
