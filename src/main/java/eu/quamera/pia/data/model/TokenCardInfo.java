/*
 * Parcelable stored card with token, scheme, "MM/yy" expiry, CVC flag and an optional custom
 * scheme image. It also holds a device-credential flag that is set after construction.
 * getDisplayTokenCard masks the token for display.
 */
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A stored card as the stored-card screen shows it.
 */
public class TokenCardInfo implements Parcelable {
    private final String token;
    private final SchemeType schemeId;
    private final String expiryDate;
    private final boolean cvcRequired;
    private final Integer customSchemeImageResourceID;
    /**
     * Not a constructor argument. It defaults to false until setSystemAuthRequired is called, and
     * it is parcelled with the rest.
     */
    private boolean systemAuthRequired;

    public TokenCardInfo(String token, SchemeType schemeId, String expiryDate, boolean cvcRequired,
                         Integer customSchemeImageResourceID) {
        this.token = token;
        this.schemeId = schemeId;
        this.expiryDate = expiryDate;
        this.cvcRequired = cvcRequired;
        this.customSchemeImageResourceID = customSchemeImageResourceID;
    }

    public SchemeType getSchemeId() {
        return schemeId;
    }

    /** "MM/yy". */
    public String getExpiryDate() {
        return expiryDate;
    }

    public boolean getCVCRequired() {
        return cvcRequired;
    }

    public Integer getCustomSchemeImageResourceID() {
        return customSchemeImageResourceID;
    }

    /** Whether paying asks for the device credential first (when no CVC is asked). */
    public boolean isSystemAuthRequired() {
        return systemAuthRequired;
    }

    public void setSystemAuthRequired(boolean systemAuthRequired) {
        this.systemAuthRequired = systemAuthRequired;
    }

    /** The token masked but for its last four characters. */
    public String getDisplayTokenCard() {
        if (token == null) {
            return "";
        }
        // Tokens longer than four characters keep only their last four: "abcd1234efgh" gives "****
        // **** **** efgh". A shorter token is shown whole: "12" gives "**** **** **** 12".
        String last = token.length() > 4 ? token.substring(token.length() - 4) : token;
        return "**** **** **** " + last;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        // The scheme is written by enum name, or null when unset. createFromParcel reverses this
        // with valueOf.
        dest.writeString(schemeId == null ? null : schemeId.name());
        dest.writeString(expiryDate);
        dest.writeInt(cvcRequired ? 1 : 0);
        // writeValue lets a null image resource id survive the round trip.
        dest.writeValue(customSchemeImageResourceID);
        dest.writeInt(systemAuthRequired ? 1 : 0);
    }

    public static final Creator<TokenCardInfo> CREATOR = new Creator<TokenCardInfo>() {
        @Override
        public TokenCardInfo createFromParcel(Parcel in) {
            String token = in.readString();
            String scheme = in.readString();
            // Arguments are evaluated left to right, so expiry, CVC flag and image id are read in
            // the order writeToParcel wrote them.
            TokenCardInfo info = new TokenCardInfo(token, scheme == null ? null : SchemeType.valueOf(scheme),
                    in.readString(), in.readInt() == 1, (Integer) in.readValue(Integer.class.getClassLoader()));
            // Read last to match the write order. It is assigned straight to the field because the
            // constructor takes no such parameter.
            info.systemAuthRequired = in.readInt() == 1;
            return info;
        }

        @Override
        public TokenCardInfo[] newArray(int size) {
            return new TokenCardInfo[size];
        }
    };
}
