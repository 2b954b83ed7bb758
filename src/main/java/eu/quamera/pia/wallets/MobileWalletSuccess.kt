package eu.quamera.pia.wallets

/** Success intent result */
object MobileWalletSuccess : RedirectResult()
