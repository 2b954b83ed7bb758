/*
 * Carries a scheme string and a wallet Uri through a Parcel. writeToParcel writes the scheme and
 * then the Uri, and Creator reads them back in that order. The @JvmField CREATOR exposes the
 * creator as the static field that Android's Parcelable lookup needs.
 */
package eu.quamera.pia.wallets

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

data class WalletIntentData(
    val scheme: String,
    val walletURL: Uri
) :Parcelable{

    class Creator : Parcelable.Creator<WalletIntentData> {
        override fun createFromParcel(parcel: Parcel) =
            WalletIntentData(
                parcel.readString()!!,
                parcel.readParcelable<Uri>(WalletIntentData::class.java.classLoader)!!
            )

        override fun newArray(size: Int): Array<WalletIntentData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        with(parcel){
            writeString(scheme)
            writeParcelable(walletURL, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = Creator()
    }
}
