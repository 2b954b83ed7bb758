/*
 * Parcelable transaction id with success and cancel redirect URLs. The cancel URL is never set by
 * public construction and is carried only through the Parcel.
 */
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registered transaction: its id and the URL the payment page redirects to when it is done.
 */
public class TransactionInfo implements Parcelable {
    private final String transactionId;
    private final String redirectUrl;
    private final String cancelRedirectUrl;

    /**
     * The public constructor always leaves the cancel URL null.
     */
    public TransactionInfo(String transactionId, String redirectUrl) {
        this(transactionId, redirectUrl, null);
    }

    private TransactionInfo(String transactionId, String redirectUrl, String cancelRedirectUrl) {
        this.transactionId = transactionId;
        this.redirectUrl = redirectUrl;
        this.cancelRedirectUrl = cancelRedirectUrl;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    /** Null unless the registration named a separate cancel URL. */
    public String getCancelRedirectUrl() {
        return cancelRedirectUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(transactionId);
        dest.writeString(redirectUrl);
        dest.writeString(cancelRedirectUrl);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            // The three strings are read in write order through the private constructor, so a
            // cancel URL present in the Parcel is kept.
            return new TransactionInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) {
            return new TransactionInfo[size];
        }
    };
}
