package eu.quamera.pia.wallets

/**
 * Implemented by the merchant: registers the payment with its backend and answers with the wallet URL.
 */
interface WalletPaymentRegistration {
    /**
     * The answer comes through the callback, either as the wallet URL or as an error.
     */
    fun registerPayment(callback: WalletURLCallback)
}
