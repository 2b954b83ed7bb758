/*
 * Carries merchant details and a held payment registration into the Paytrail flow, wrapping the
 * callback so the inherited capture records the transaction ID or error first.
 */
package eu.quamera.pia.card

import sdk.core.common.RegistrationHolder
import java.io.Serializable

data class PaytrailActivityLauncherInput(
    val merchantDetails: MerchantDetails,
    private val paymentRegistration: RegistrationHolder<PaymentRegistration>
) : RegistrationResponseCapture(), Serializable, PaytrailPaymentRegistration {

    override fun registerPayment(callbackWithTransaction: TransactionCallback) {
        // When take() yields null nothing registers, but release() still follows.
        paymentRegistration.take()?.registerPayment(captureResponse(callbackWithTransaction))
        // Release Registration Holder after attempt to register payment.
        paymentRegistration.release()
    }
}
