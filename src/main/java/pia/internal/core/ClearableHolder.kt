package pia.internal.core

import sdk.core.common.RegistrationHolder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Holds an object that need not be Serializable (the merchant's registration, a listener, an
 * activity) for a Serializable owner: the object stays in a process-wide table and only its key
 * is serialized, so a copy read back from an Intent in the same process reaches the same object.
 */
class ClearableHolder<T>(value: T) : RegistrationHolder<T> {
    /**
     * Keys come from a counter shared by the whole process, starting at 1, so no two holders in
     * one process share a key.
     */
    private val key: Long = nextKey.incrementAndGet()

    init {
        // A null value is never stored, so get returns null, just as it does after clear.
        if (value != null) values[key] = value
    }

    @Suppress("UNCHECKED_CAST")
    fun get(): T? = values[key] as T?

    fun clear() {
        values.remove(key)
    }

    override fun current(): T? = get()

    @Suppress("UNCHECKED_CAST")
    override fun take(): T? = values.remove(key) as T?

    override fun release() = clear()

    private companion object {
        private const val serialVersionUID = 1L
        private val nextKey = AtomicLong()
        // The table lives only in memory. A copy read back in another process, or after the
        // process is restarted, finds nothing. Entries stay until clear, take or release is
        // called.
        private val values = ConcurrentHashMap<Long, Any>()
    }
}
