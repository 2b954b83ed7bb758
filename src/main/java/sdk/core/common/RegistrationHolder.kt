package sdk.core.common

import java.io.Serializable

/**
 * Carries a merchant's registration object inside a Serializable launcher input or process.
 */
interface RegistrationHolder<T> : Serializable {
    /** The held object, left in place. */
    fun current(): T?

    /** The held object, removed from the holder. */
    fun take(): T?

    /** Drops the held object. */
    fun release()
}
