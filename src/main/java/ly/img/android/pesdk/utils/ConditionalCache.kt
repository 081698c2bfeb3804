/*
 * Keeps at most one value and reuses it only when the condition holds.
 */
package ly.img.android.pesdk.utils

/** Keeps one value for reuse while it fits: `useIf { fits }.andPrepare { reset }.orCreate { new }`. */
class ConditionalCache<T : Any> {
    private var cached: T? = null

    fun useIf(condition: (T) -> Boolean) = Use(cached?.takeIf(condition))

    inner class Use(private val found: T?) {
        fun andPrepare(prepare: (T) -> Unit) = also { found?.let(prepare) }

        // prepare runs only on a reused value, never on a new one, and the new value replaces
        // whatever was cached.
        fun orCreate(create: () -> T): T = found ?: create().also { cached = it }
    }

    fun release() {
        cached = null
    }
}
