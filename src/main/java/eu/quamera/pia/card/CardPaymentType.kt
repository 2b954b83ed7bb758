package eu.quamera.pia.card

/** A card process that charges an amount. */
interface CardPaymentType {
    /**
     * Amount is a whole Int. No conversion happens in this type.
     */
    val amount: Int
    val currency: String
}
