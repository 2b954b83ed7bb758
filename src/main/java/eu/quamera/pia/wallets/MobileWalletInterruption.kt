/*
 * The single result for a return from the wallet without any redirect.
 */
package eu.quamera.pia.wallets

object MobileWalletInterruption : RedirectResult()
