/*
 * Carries a scanned card's number and expiry through an Android Parcel. It can also render the
 * number in groups of four for the card form.
 */
package eu.quamera.pia.cardio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card read by a scanner, handed to the card form to fill it.
 */
public class CreditCard implements Parcelable {
    public String cardNumber;
    public int expiryMonth;
    public int expiryYear;

    public CreditCard(String cardNumber, int expiryMonth, int expiryYear) {
        this.cardNumber = cardNumber;
        this.expiryMonth = expiryMonth;
        this.expiryYear = expiryYear;
    }

    /** The digits in groups of four ("4111 1111 1111 1111"); "" without a number. */
    public String getFormattedCardNumber() {
        if (cardNumber == null) {
            return "";
        }
        // Strips every non-digit first, so separators already in the number are not kept beside
        // the added spaces: "4111-1111-1111-1111" becomes "4111 1111 1111 1111".
        String digits = cardNumber.replaceAll("\\D", "");
        StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A space goes before each digit whose index is a positive multiple of four. A
            // 15-digit number "378282246310005" thus ends with a short group: "3782 8224 6310
            // 005".
            if (i > 0 && i % 4 == 0) {
                formatted.append(' ');
            }
            formatted.append(digits.charAt(i));
        }
        return formatted.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order (number, month, year) must match the reads in createFromParcel.
        dest.writeString(cardNumber);
        dest.writeInt(expiryMonth);
        dest.writeInt(expiryYear);
    }

    public static final Creator<CreditCard> CREATOR = new Creator<CreditCard>() {
        @Override
        public CreditCard createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the two readInt calls return month then
            // year in the order they were written.
            return new CreditCard(in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public CreditCard[] newArray(int size) {
            return new CreditCard[size];
        }
    };
}
