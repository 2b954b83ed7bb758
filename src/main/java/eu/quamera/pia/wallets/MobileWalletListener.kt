package eu.quamera.pia.wallets

/**
 * Told by the SDK how an app switch to a mobile wallet ended.
 */
interface MobileWalletListener {
    /**
     * Each callback names its wallet, so one listener can serve several wallets.
     */
    fun onMobileWalletRedirect(wallet: MobileWallet)
    fun onMobileWalletAppSwitchFailure(wallet: MobileWallet, error: MobileWalletError)
    fun onMobileWalletRedirectInterrupted(wallet: MobileWallet)
}
