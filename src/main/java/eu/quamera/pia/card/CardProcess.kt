/*
 * Describes the three card flows as a sealed, Serializable hierarchy: tokenizing a card, paying
 * with a newly entered card, and paying with a stored token. Each flow carries merchant details
 * and a registration holder typed to that flow. CardProcessActivityLauncherInput switches on the
 * subtype to call the matching registerPayment overload on that holder.
 */
@file:JvmName("CardProcessKt")

package eu.quamera.pia.card

import sdk.core.common.RegistrationHolder
import eu.quamera.pia.data.model.SchemeType
import eu.quamera.pia.data.model.TokenCardInfo
import java.io.Serializable

sealed class CardProcess(open val merchantDetails: MerchantDetails, var allowsCardScanner: Boolean, internal open val paymentRegistration: RegistrationHolder<*>): Serializable {

    /**
     * Every subclass delegates through this constructor, so allowsCardScanner always starts as
     * true and can only change later through its setter.
     */
    constructor(merchantDetails: MerchantDetails, paymentRegistration: RegistrationHolder<*>) : this(merchantDetails, true, paymentRegistration)

    data class CardTokenization(override val merchantDetails: MerchantDetails, internal override val paymentRegistration: RegistrationHolder<CardTokenizationRegistration>): CardProcess(merchantDetails, paymentRegistration), Serializable

    data class CardPayment(override val merchantDetails: MerchantDetails, override val amount: Int, override val currency: String, internal override val paymentRegistration: RegistrationHolder<CardPaymentRegistration>): CardProcess(merchantDetails, paymentRegistration), Serializable, CardPaymentType

    data class TokenizedCardPayment(
        override val merchantDetails: MerchantDetails,
        override val amount: Int,
        override val currency: String,
        val token: String,
        val scheme: SchemeType,
        val expiryDate: String,
        private val customSchemeImageResourceID: Int? = null,
        internal override val paymentRegistration: RegistrationHolder<CardTokenPaymentRegistration>
    ): CardProcess(merchantDetails, paymentRegistration), Serializable, CardPaymentType{

        /**
         * Whether a CVC is required is supplied by the caller rather than stored on the payment;
         * customSchemeImageResourceID is passed through and may be null.
         */
        fun tokenCardInfo(isCVCRequired:Boolean) =  TokenCardInfo(
                token,
                scheme,
                expiryDate,
                isCVCRequired,
                customSchemeImageResourceID
            )
    }
}

// Used on a `when` result so that the compiler requires every branch to be handled
fun Any.exhaustive() {}
