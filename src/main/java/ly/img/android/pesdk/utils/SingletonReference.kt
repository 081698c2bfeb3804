/*
 * Holds one lazily built value behind a read-write lock. value builds it, or destroys and rebuilds
 * it when recreateIf says so. destroy hands the value to a handler and forgets it. Users hold
 * readLock while working with the value, so destruction waits for them.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

/**
 * One value, made by [constructSource] on first use and again when [recreateIf] says so. The value
 * may be null and still exist.
 */
class SingletonReference<T>(
    private val recreateIf: (T) -> Boolean = { false },
    private val destroyHandler: (T) -> Unit = {},
    private val constructSource: () -> T
) {
    private val lock = ReentrantReadWriteLock()
    private var exists = false
    private var current: T? = null

    /** Held while the value is used, so that it is not destroyed meanwhile. */
    val readLock: Lock = lock.readLock()

    @Suppress("UNCHECKED_CAST")
    val value: T
        get() = lock.write {
            if (exists && recreateIf(current as T)) destroy()
            if (!exists) {
                current = constructSource()
                exists = true
            }
            current as T
        }

    val ifExists: T?
        get() = lock.read { current.takeIf { exists } }

    fun exists() = exists

    fun create() {
        value
    }

    /** Hands the value to [handler], if it exists, and drops it. */
    @Suppress("UNCHECKED_CAST")
    fun destroy(handler: (T) -> Unit = destroyHandler) = lock.write {
        if (exists) {
            exists = false
            handler(current as T)
            current = null
        }
    }

    fun forceDestroy() = destroy(destroyHandler)
}
