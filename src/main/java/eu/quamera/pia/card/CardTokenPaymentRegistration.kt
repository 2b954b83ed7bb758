package eu.quamera.pia.card

/** Implemented by the merchant: registers a payment with a stored card token. */
interface CardTokenPaymentRegistration {
    /**
     * Answers through callback with the transaction, or with an error.
     */
    fun registerPayment(callback: TransactionCallback)
}
