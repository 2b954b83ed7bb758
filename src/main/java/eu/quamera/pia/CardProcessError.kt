/*
 * Models card-payment failures as a sealed hierarchy whose cases are data classes that can be sent
 * either by Java serialization or through an Android Parcel. Each case carries one value:
 * writeToParcel writes it, and the nested Creator reads it back the same way. Any change to what
 * is written must therefore be matched in the Creator.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable

import java.io.Serializable

sealed class CardProcessError : PaymentErrorType() {
    /**
     * The wrapped error may be null: writeParcelable stores the null, and readParcelable gives
     * null back.
     */
    data class RegistrationResponse(val underlyingError: Parcelable?) : CardProcessError(), Serializable, Parcelable {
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

    data class ThreeDSWebview(val webviewError: WebviewError) : CardProcessError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<ThreeDSWebview> = Creator()
        }

        override fun describeContents(): Int = 0

        /**
         * The WebviewError is serialized rather than parceled, so the read side must use
         * readSerializable and cast to the same type.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeSerializable(webviewError)

        class Creator : Parcelable.Creator<ThreeDSWebview> {
            override fun createFromParcel(parcel: Parcel): ThreeDSWebview =
                ThreeDSWebview(parcel.readSerializable() as WebviewError)

            override fun newArray(size: Int): Array<ThreeDSWebview?> = arrayOfNulls(size)
        }
    }

    data class TerminalRequest<T>(val terminalRequestError: T) : CardProcessError(), Serializable, Parcelable where T : TerminalRequestError, T : Parcelable {
        companion object {
            /**
             * The Creator is star-projected because a single static Creator cannot know T; the
             * concrete type is whatever was parceled.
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
                // After the cast, T is inferred from the value's concrete type. A null or
                // unrelated value throws at the cast instead.
                return TerminalRequest(terminalRequestError)
            }

            override fun newArray(size: Int): Array<TerminalRequest<*>?> = arrayOfNulls(size)
        }
    }

    data class Missing3DSHtml(val html: String?) : CardProcessError(), Serializable, Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Missing3DSHtml> = Creator()
        }

        override fun describeContents(): Int = 0

        /**
         * A null html is written as a null string, and readString restores it as null.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) = parcel.writeString(html)

        class Creator : Parcelable.Creator<Missing3DSHtml> {
            override fun createFromParcel(parcel: Parcel): Missing3DSHtml =
                Missing3DSHtml(parcel.readString())

            override fun newArray(size: Int): Array<Missing3DSHtml?> = arrayOfNulls(size)
        }
    }
}
