/*
 * Serializable root shared by the card, PayPal and Paytrail error hierarchies.
 */
package eu.quamera.pia

import java.io.Serializable

sealed class PaymentErrorType : Serializable
