package eu.quamera.pia.card

/**
 * Implemented by the merchant: registers a card payment, telling whether the card is to be stored.
 */
interface CardPaymentRegistration {
    /**
     * The result comes back through callback, so registration can finish asynchronously.
     */
    fun registerPayment(shouldStoreCard: Boolean, callback: TransactionCallback)
}
