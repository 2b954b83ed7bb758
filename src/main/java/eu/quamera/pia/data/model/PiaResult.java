/*
 * Parcelable wrapper so a screen's outcome can be returned through an Intent.
 */
package eu.quamera.pia.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import eu.quamera.pia.data.exception.PiaError;

/**
 * The legacy result of an SDK screen: success, or failure with an error.
 */
public class PiaResult implements Parcelable {
    private final boolean success;
    /**
     * Not final: setError can attach or replace the error after construction.
     */
    private PiaError error;

    public PiaResult(boolean success) {
        this(success, null);
    }

    public PiaResult(boolean success, PiaError error) {
        this.success = success;
        this.error = error;
    }

    public boolean isSuccess() {
        return success;
    }

    public PiaError getError() {
        return error;
    }

    public void setError(PiaError error) {
        this.error = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(success ? 1 : 0);
        // A null error is written as a null marker, and readParcelable then returns null.
        dest.writeParcelable(error, flags);
    }

    public static final Creator<PiaResult> CREATOR = new Creator<PiaResult>() {
        @Override
        public PiaResult createFromParcel(Parcel in) {
            // PiaError's class loader is passed so the Parcel can find PiaError's CREATOR.
            return new PiaResult(in.readInt() == 1, in.readParcelable(PiaError.class.getClassLoader()));
        }

        @Override
        public PiaResult[] newArray(int size) {
            return new PiaResult[size];
        }
    };
}
