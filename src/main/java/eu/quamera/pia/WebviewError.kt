package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * Each subclass is both Serializable and Parcelable, so the same error can go through a Bundle
 * either way. The parcel read order must match the write order in each subclass.
 */
public sealed class WebviewError : Serializable {
    /**
     * Indicates that a redirect URL was received, but the payment response code was not recognized.
     * @param[webviewRedirectURL] the URL fetched
     */
    public data class RedirectURLWithUnrecognizedResponseCode(
            val webviewRedirectURL: String
    ) : WebviewError(), Serializable, Parcelable {
        /**
         * Returning 0 declares that the parcel carries no file descriptors, which is true since
         * only strings are written.
         */
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(webviewRedirectURL)
        }

        /**
         * A Parcelable must expose a static CREATOR field. Naming the companion object CREATOR
         * lets Android find it through reflection.
         */
        companion object CREATOR : Parcelable.Creator<RedirectURLWithUnrecognizedResponseCode> {
            override fun createFromParcel(parcel: Parcel): RedirectURLWithUnrecognizedResponseCode {
                // The !! throws if the parcel holds a null string here. writeToParcel only writes
                // a non-null property, so this holds for parcels this class wrote itself.
                return RedirectURLWithUnrecognizedResponseCode(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<RedirectURLWithUnrecognizedResponseCode?> {
                // The Parcelable contract requires newArray to return an array of nulls of the
                // given length. Android fills in the elements afterwards.
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Indicates that a different redirect URL was received than what was expected. This URL will be treated as a cancellation response.
     * @param[webviewRedirectURL]: the URL fetched
     * @param[cancellationRedirectURL]: the URL expected
     */
    public data class RedirectWithCancellation(
            val webviewRedirectURL: String,
            val cancellationRedirectURL: String
    ) : WebviewError(), Serializable, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(webviewRedirectURL)
            parcel.writeString(cancellationRedirectURL)
        }

        companion object CREATOR : Parcelable.Creator<RedirectWithCancellation> {
            override fun createFromParcel(parcel: Parcel): RedirectWithCancellation {
                // Kotlin evaluates the arguments left to right, so the first read gives
                // webviewRedirectURL and the second gives cancellationRedirectURL. This matches
                // the order in writeToParcel, and swapping either side would silently exchange the
                // two URLs.
                return RedirectWithCancellation(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<RedirectWithCancellation?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Indicates that a different redirect URL was received than what was expected. This URL will be treated as an error
     * @param[webviewRedirectURL]: the URL fetched
     */
    public data class UnknownRedirectURL(
            val webviewRedirectURL: String
    ) : WebviewError(), Serializable, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(webviewRedirectURL)
        }

        companion object CREATOR : Parcelable.Creator<UnknownRedirectURL> {
            override fun createFromParcel(parcel: Parcel): UnknownRedirectURL {
                return UnknownRedirectURL(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<UnknownRedirectURL?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Indicates that Payment Response was marked terminal while redirect URL was missing
     * @param[redirectURL]: the redirect URL
     */
    public data class TerminalResponseMissingRedirectURL(
            val redirectURL: String
    ) : WebviewError(), Serializable, Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(redirectURL)
        }

        companion object CREATOR : Parcelable.Creator<TerminalResponseMissingRedirectURL> {
            override fun createFromParcel(parcel: Parcel): TerminalResponseMissingRedirectURL {
                return TerminalResponseMissingRedirectURL(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<TerminalResponseMissingRedirectURL?> {
                return arrayOfNulls(size)
            }
        }
    }
}
