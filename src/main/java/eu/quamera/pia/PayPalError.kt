/*
 * Models PayPal failures as a sealed hierarchy of single-value data classes that can be sent by
 * Java serialization or through a Parcel. Each case pairs writeToParcel with a nested Creator that
 * reads the same single value in the same way. The static CREATOR is what Android uses to rebuild
 * the case.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

sealed class PayPalError : PaymentErrorType() {
    /**
     * The underlying error may be null, and it round-trips through the Parcel as null.
     */
    data class RegistrationResponse(val underlyingError: Parcelable?) : PayPalError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<RegistrationResponse> = Creator()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(underlyingError, flags)

        class Creator : Parcelable.Creator<RegistrationResponse> {
            override fun createFromParcel(parcel: Parcel): RegistrationResponse =
                RegistrationResponse(parcel.readParcelable(RegistrationResponse::class.java.classLoader))

            override fun newArray(size: Int): Array<RegistrationResponse?> = arrayOfNulls(size)
        }
    }

    data class Webview(val webviewError: WebviewError) : PayPalError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Webview> = Creator()
        }

        override fun describeContents(): Int = 0

        /**
         * The error goes through writeSerializable, so the Creator has to read it with
         * readSerializable and cast it back.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(webviewError)

        class Creator : Parcelable.Creator<Webview> {
            override fun createFromParcel(parcel: Parcel): Webview =
                Webview(parcel.readSerializable() as WebviewError)

            override fun newArray(size: Int): Array<Webview?> = arrayOfNulls(size)
        }
    }

    data class TerminalRequest<T>(val terminalRequestError: T) : PayPalError(), Serializable, Parcelable where T : TerminalRequestError, T : Parcelable {
        companion object {
            /**
             * The type is star-projected because one static Creator serves every T.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<TerminalRequest<*>> = Creator()
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeParcelable(terminalRequestError, flags)

        class Creator : Parcelable.Creator<TerminalRequest<*>> {
            override fun createFromParcel(parcel: Parcel): TerminalRequest<*> {
                val terminalRequestError: Parcelable? = parcel.readParcelable(TerminalRequest::class.java.classLoader)
                // Narrows the read value to both bounds of T.
                terminalRequestError as TerminalRequestError
                // The cast above makes the value both Parcelable and TerminalRequestError, so the
                // constructor accepts it. A null read throws at that cast.
                return TerminalRequest(terminalRequestError)
            }

            override fun newArray(size: Int): Array<TerminalRequest<*>?> = arrayOfNulls(size)
        }
    }
}
