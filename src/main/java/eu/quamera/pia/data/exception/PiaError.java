/*
 * Parcelable error holding a code with either a status or a message. It can be passed in an Intent
 * and rebuilt from a Parcel.
 */
package eu.quamera.pia.data.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the legacy result: its code, and the status the wallet or terminal sent, or a message.
 */
public class PiaError implements Parcelable {
    private final PiaErrorCode code;
    private final Integer status;
    private final String message;

    public PiaError(PiaErrorCode code) {
        this(code, null, null);
    }

    public PiaError(PiaErrorCode code, Integer status) {
        this(code, status, null);
    }

    public PiaError(PiaErrorCode code, String message) {
        this(code, null, message);
    }

    /**
     * Each public constructor sets at most one of status and message. Only this private path, used
     * when reading a Parcel, can restore both.
     */
    private PiaError(PiaErrorCode code, Integer status, String message) {
        this.code = code;
        this.status = status;
        this.message = message;
    }

    public PiaErrorCode getCode() {
        return code;
    }

    public Integer getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // The status and message parts appear only when set. A code with status 3 prints as
        // PiaError{code, status 3}.
        return "PiaError{" + code + (status != null ? ", status " + status : "") + (message != null ? ", " + message : "") + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The code is written by enum name, so the Parcel does not depend on constant order. A
        // null code is written as a null string.
        dest.writeString(code == null ? null : code.name());
        // writeValue keeps a null status distinct from any number.
        dest.writeValue(status);
        dest.writeString(message);
    }

    public static final Creator<PiaError> CREATOR = new Creator<PiaError>() {
        @Override
        public PiaError createFromParcel(Parcel in) {
            String code = in.readString();
            // A name that is not a PiaErrorCode constant makes valueOf throw
            // IllegalArgumentException.
            return new PiaError(code == null ? null : PiaErrorCode.valueOf(code),
                    (Integer) in.readValue(Integer.class.getClassLoader()), in.readString());
        }

        @Override
        public PiaError[] newArray(int size) {
            return new PiaError[size];
        }
    };
}
