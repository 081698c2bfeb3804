package ly.img.android.pesdk.backend.model.chunk

import android.graphics.RectF
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import kotlin.math.min

/** A pooled RectF: [obtain] one, [recycle] it when done. */
class MultiRect private constructor() : RectF() {
    val width get() = width()
    val height get() = height()

    fun recycle() {
        pool.add(this)
    }

    companion object {
        private val pool = ConcurrentLinkedQueue<MultiRect>()

        @JvmStatic
        fun obtain() = (pool.poll() ?: MultiRect()).apply { setEmpty() }

        @JvmStatic
        fun obtain(rect: RectF) = obtain().apply { set(rect) }

        /**
         * Sets [dest] to the inner aspect centred in the outer box: inside it, or covering it when
         * [fill].
         */
        @JvmStatic
        fun generateCenteredRect(
            dest: MultiRect, outerWidth: Double, outerHeight: Double,
            innerWidth: Double, innerHeight: Double, fill: Boolean
        ): MultiRect {
            val scale = if (fill) max(outerWidth / innerWidth, outerHeight / innerHeight)
            else min(outerWidth / innerWidth, outerHeight / innerHeight)
            val width = innerWidth * scale
            val height = innerHeight * scale
            dest.set(((outerWidth - width) / 2).toFloat(), ((outerHeight - height) / 2).toFloat(),
                ((outerWidth + width) / 2).toFloat(), ((outerHeight + height) / 2).toFloat())
            return dest
        }
    }
}
