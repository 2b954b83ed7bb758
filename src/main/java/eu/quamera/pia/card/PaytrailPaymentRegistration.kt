/*
 * Merchant-side interface for registering a Paytrail payment.
 */
package eu.quamera.pia.card

interface PaytrailPaymentRegistration {
    fun registerPayment(callbackWithTransaction: TransactionCallback)
}
