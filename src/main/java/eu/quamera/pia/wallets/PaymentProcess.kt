package eu.quamera.pia.wallets

/**
 * A payment process the SDK can start.
 */
sealed class PaymentProcess {
    /**
     * A mobile wallet payment presented by [presenter]. The wallet's redirect comes back to
     * [redirectReceiverActivityClass] when given, otherwise to the presenting activity.
     */
    class WalletPayment @JvmOverloads constructor(
        val wallet: MobileWallet,
        val listener: MobileWalletListener,
        val presenter: Presenter,
        val redirectReceiverActivityClass: Class<*>? = null,
    ) : PaymentProcess()
}
