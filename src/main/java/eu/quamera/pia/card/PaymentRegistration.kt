package eu.quamera.pia.card

/**
 * Implemented by the merchant: registers a PayPal or Paytrail payment with its backend.
 */
interface PaymentRegistration {
    /**
     * Answers through callback with the transaction, or with an error.
     */
    fun registerPayment(callback: TransactionCallback)
}
