package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Matrix
import java.util.concurrent.ConcurrentLinkedQueue

/** A pooled Matrix: [obtain] one, [recycle] it when done. */
class Transformation private constructor() : Matrix() {
    fun recycle() {
        pool.add(this)
    }

    companion object {
        private val pool = ConcurrentLinkedQueue<Transformation>()

        @JvmStatic
        fun obtain() = (pool.poll() ?: Transformation()).apply { reset() }
    }
}
