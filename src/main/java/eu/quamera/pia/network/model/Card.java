/*
 * Immutable payment card: number, expiry date and security code are fixed at construction and only
 * read back through getters.
 */
package eu.quamera.pia.network.model;

import java.util.Date;

/**
 * The card data posted to the payment backend.
 */
public class Card {
    private final String pan;
    private final Date expiryDate;
    private final String securityCode;

    public Card(String pan, Date expiryDate, String securityCode) {
        this.pan = pan;
        this.expiryDate = expiryDate;
        this.securityCode = securityCode;
    }

    public String getPan() {
        return pan;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    /** Never shows the card data. */
    @Override
    public String toString() {
        // Every field is left out, so logging or printing a Card exposes no card number, expiry or
        // security code.
        return "Card{****}";
    }
}
