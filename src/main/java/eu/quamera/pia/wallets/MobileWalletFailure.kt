/*
 * A redirect result carrying the error that stopped the wallet launch.
 */
package eu.quamera.pia.wallets

data class MobileWalletFailure(val error: MobileWalletError) : RedirectResult()
