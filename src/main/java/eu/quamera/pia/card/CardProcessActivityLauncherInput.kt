/*
 * Pairs a card process with its CVC flag and, on registerPayment, routes a wrapped callback to the
 * holder's current registration and then releases the holder.
 */
package eu.quamera.pia.card

import java.io.Serializable

data class CardProcessActivityLauncherInput internal constructor(
    override val cardProcess: CardProcess,
    override val isCVCRequired: Boolean
) : RegistrationResponseCapture(), Serializable, CardProcessLauncherInput {
    override fun registerPayment(shouldStoreCard: Boolean, transactionCallback: TransactionCallback) {
        // The inherited captureResponse wraps the caller's callback before any branch uses it.
        val callback = captureResponse(transactionCallback)
        // Only CardPayment receives shouldStoreCard; the other two flows ignore it. If current()
        // is null, nothing is registered.
        when (cardProcess) {
            is CardProcess.CardPayment -> cardProcess.paymentRegistration.current()?.registerPayment(shouldStoreCard, callback)
            is CardProcess.CardTokenization -> cardProcess.paymentRegistration.current()?.registerPayment(callback)
            is CardProcess.TokenizedCardPayment -> cardProcess.paymentRegistration.current()?.registerPayment(callback)
        }?.exhaustive()
        // This runs even when current() returned null, so the holder is released after every call.
        cardProcess.paymentRegistration.release()
    }
}
