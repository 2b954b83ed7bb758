/*
 * Immutable merchant id plus test-backend flag. It is Parcelable so it can travel in an Intent or
 * Bundle.
 */
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MerchantInfo implements Parcelable {
    private final String merchantId;
    private final boolean testMode;

    public MerchantInfo(String merchantId, boolean isTest) {
        this.merchantId = merchantId;
        this.testMode = isTest;
    }

    public String getMerchantId() {
        return merchantId;
    }

    /** True when the merchant works against the test backend. */
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantId);
        // Parcel has no boolean write here, so the flag goes as 1 or 0. It is read back as true
        // only for 1.
        dest.writeInt(testMode ? 1 : 0);
    }

    public static final Creator<MerchantInfo> CREATOR = new Creator<MerchantInfo>() {
        @Override
        public MerchantInfo createFromParcel(Parcel in) {
            return new MerchantInfo(in.readString(), in.readInt() == 1);
        }

        @Override
        public MerchantInfo[] newArray(int size) {
            return new MerchantInfo[size];
        }
    };
}
