/*
 * Merchant-side interface for registering a PayPal payment.
 */
package eu.quamera.pia.card

interface PayPalPaymentRegistration {
    fun registerPayment(callbackWithTransaction: TransactionCallback)
}
