/*
 * Models the three outcomes of a processed transaction as a sealed type whose cases all expose a
 * transaction ID, nullable at the base, and can be passed between Android components as
 * Parcelables. Each case writes its fields in a fixed order in writeToParcel, and its CREATOR
 * reads them back in that same order, so the two must change together. The secondary constructors
 * take the transaction ID from a RegistrationResponseCapture and fall back to an empty string when
 * the chain yields null. Failure carries an error that must be both a PaymentErrorType and
 * Parcelable.
 */
package eu.quamera.pia

import android.os.Parcel
import android.os.Parcelable
import eu.quamera.pia.card.RegistrationResponseCapture
import java.io.Serializable

/**
 * The result of a processed transaction.
 */
sealed class ProcessResult<ErrorType : PaymentErrorType> : Serializable {
    /**
     * Success narrows this to non-null, while Cancellation and Failure allow null.
     */
    abstract val transactionID: String?

    /**
     * Indicates the transaction was successful.
     */
    data class Success(override val transactionID: String) : ProcessResult<PaymentErrorType>(), Serializable, Parcelable {
        // A null capture gives an empty ID, never null.
        constructor(launcher: RegistrationResponseCapture?) : this(launcher?.capturedTransactionID ?: "")

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
        }

        companion object CREATOR : Parcelable.Creator<Success> {
            /**
             * The non-null assertion holds because writeToParcel always writes a non-null
             * transactionID.
             */
            override fun createFromParcel(parcel: Parcel) = Success(parcel.readString()!!)

            override fun newArray(size: Int): Array<Success?> = arrayOfNulls(size)
        }
    }

    /**
     * Indicates the transaction was cancelled.
     */
    data class Cancellation(override val transactionID: String?,
                            val reason: String) : ProcessResult<PaymentErrorType>(), Serializable, Parcelable {
        constructor(launcher: RegistrationResponseCapture?, reason: String) : this(launcher?.capturedTransactionID ?: "", reason)

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
            parcel.writeString(reason)
        }

        companion object CREATOR : Parcelable.Creator<Cancellation> {
            /**
             * The ID is read as nullable, but the reason is asserted non-null, as it was when
             * written.
             */
            override fun createFromParcel(parcel: Parcel) = Cancellation(parcel.readString(), parcel.readString()!!)

            override fun newArray(size: Int): Array<Cancellation?> = arrayOfNulls(size)
        }
    }

    /**
     * Indicates that there was a problem during the payment flow.
     */
    data class Failure<T>(override val transactionID: String?,
                          val processError: T) : ProcessResult<T>(), Serializable, Parcelable
            where T : PaymentErrorType, T : Parcelable {

        constructor(launcher: RegistrationResponseCapture?, processError: T) : this(launcher?.capturedTransactionID ?: "", processError)

        override fun describeContents() = 0
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(transactionID)
            parcel.writeParcelable(processError, flags)
        }

        companion object CREATOR : Parcelable.Creator<Failure<*>> {
            override fun createFromParcel(parcel: Parcel): Failure<*> {
                val transactionID = parcel.readString()
                // This class's loader is used to find the concrete error class. A null entry
                // throws here.
                val error: Parcelable = parcel.readParcelable(Failure::class.java.classLoader)!!
                // This cast smart-casts error to both Parcelable and PaymentErrorType, which the
                // Failure bounds need. It throws ClassCastException if the parcelled object is not
                // a PaymentErrorType.
                error as PaymentErrorType
                return Failure(transactionID, error)
            }

            override fun newArray(size: Int): Array<Failure<*>?> = arrayOfNulls(size)
        }
    }
}
