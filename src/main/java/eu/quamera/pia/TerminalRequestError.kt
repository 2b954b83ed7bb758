/*
 * Describes how a terminal request can fail: a networking exception, an error code with its raw
 * response, a response reporting an error, or a redirect to an unexpected URL. Every case is both
 * Parcelable and Java-Serializable. The Parcelable side writes fields in a fixed order, and each
 * CREATOR reads them in that same order. Because Uri is not Serializable, UnrecognizedRedirectURL
 * swaps itself for a string-only SerialForm when serialized and rebuilds itself from it when read
 * back.
 */
package eu.quamera.pia

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

sealed class TerminalRequestError {
    data class Networking(val error: Throwable) : TerminalRequestError(), Serializable, Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            // The whole Throwable is serialized into the parcel. A non-serializable object inside
            // it makes the write fail.
            parcel.writeSerializable(error)
        }

        companion object CREATOR : Parcelable.Creator<Networking> {
            /**
             * This reverses writeSerializable, and the cast restores the Throwable type.
             */
            override fun createFromParcel(parcel: Parcel) = Networking(parcel.readSerializable() as Throwable)
            override fun newArray(size: Int): Array<Networking?> = arrayOfNulls(size)
        }
    }

    data class BadRequest(val errorCode: Int, val rawResponse: String) : TerminalRequestError(), Serializable, Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(errorCode)
            parcel.writeString(rawResponse)
        }

        companion object CREATOR : Parcelable.Creator<BadRequest> {
            /**
             * The int is read before the string, matching the write order.
             */
            override fun createFromParcel(parcel: Parcel) = BadRequest(parcel.readInt(), parcel.readString()!!)
            override fun newArray(size: Int): Array<BadRequest?> = arrayOfNulls(size)
        }
    }

    data class ResponseContainsError(val response: String) : TerminalRequestError(), Serializable, Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(response)
        }

        companion object CREATOR : Parcelable.Creator<ResponseContainsError> {
            override fun createFromParcel(parcel: Parcel) = ResponseContainsError(parcel.readString()!!)
            override fun newArray(size: Int): Array<ResponseContainsError?> = arrayOfNulls(size)
        }
    }

    /**
     * rawResponse is private but is still carried in both the parcel and the serial form.
     */
    data class UnrecognizedRedirectURL(val redirectURL: Uri,
                                       val expectedRedirectURL: String,
                                       private val rawResponse: String) : TerminalRequestError(), Serializable, Parcelable {
        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(redirectURL, flags)
            parcel.writeString(expectedRedirectURL)
            parcel.writeString(rawResponse)
        }

        // Uri is not Serializable: Java serialization writes the URI as its text instead.
        private fun writeReplace(): Any = SerialForm(redirectURL.toString(), expectedRedirectURL, rawResponse)

        /**
         * Holds only strings, so Java serialization can write it when Uri cannot be written.
         */
        private class SerialForm(val redirectURL: String, val expectedRedirectURL: String, val rawResponse: String) : Serializable {
            // After deserialization, this replaces the SerialForm with a real
            // UnrecognizedRedirectURL, parsing the text back into a Uri.
            private fun readResolve(): Any = UnrecognizedRedirectURL(Uri.parse(redirectURL), expectedRedirectURL, rawResponse)
        }

        companion object CREATOR : Parcelable.Creator<UnrecognizedRedirectURL> {
            /**
             * The fields are read in write order: the Uri through this class's loader, then the
             * two strings. Each one is asserted non-null.
             */
            override fun createFromParcel(parcel: Parcel) = UnrecognizedRedirectURL(parcel.readParcelable(UnrecognizedRedirectURL::class.java.classLoader)!!, parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int): Array<UnrecognizedRedirectURL?> = arrayOfNulls(size)
        }
    }
}
