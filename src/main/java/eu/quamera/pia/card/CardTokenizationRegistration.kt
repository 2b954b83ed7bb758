package eu.quamera.pia.card

/** Implemented by the merchant: registers a card tokenization (saving a card). */
interface CardTokenizationRegistration {
    /**
     * Answers through callback with the tokenization transaction, or with an error.
     */
    fun registerPayment(callback: TransactionCallback)
}
