/*
 * Models Paytrail failures as a sealed hierarchy of single-value data classes that can be sent by
 * Java serialization or through a Parcel. Each writeToParcel must match the read in its nested
 * Creator.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

sealed class PaytrailError : PaymentErrorType() {
    data class RegistrationResponse(val underlyingError: Parcelable?) : PaytrailError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RegistrationResponse> = Creator()
        }

        override fun describeContents(): Int = 0

        /**
         * A null underlying error is written as null, and readParcelable returns null for it.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(underlyingError, flags)

        class Creator : Parcelable.Creator<RegistrationResponse> {
            override fun createFromParcel(parcel: Parcel): RegistrationResponse =
                RegistrationResponse(parcel.readParcelable(RegistrationResponse::class.java.classLoader))

            override fun newArray(size: Int): Array<RegistrationResponse?> = arrayOfNulls(size)
        }
    }

    data class Webview(val webviewError: WebviewError) : PaytrailError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Webview> = Creator()
        }

        override fun describeContents(): Int = 0

        /**
         * Serialized rather than parceled, so the Creator reads it with readSerializable and casts
         * it back to WebviewError.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(webviewError)

        class Creator : Parcelable.Creator<Webview> {
            override fun createFromParcel(parcel: Parcel): Webview =
                Webview(parcel.readSerializable() as WebviewError)

            override fun newArray(size: Int): Array<Webview?> = arrayOfNulls(size)
        }
    }
}
