package ly.img.android.pesdk.backend.encoder

import kotlin.math.roundToInt

object MultiAudio {
    /** Adds [mix] to [buffer], clipped to the 16-bit range. */
    @JvmStatic
    fun mixSample(buffer: ShortArray, mix: ShortArray) {
        for (i in 0 until minOf(buffer.size, mix.size)) {
            buffer[i] = (buffer[i] + mix[i]).coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /** Cross-fades [mix] into [buffer]: -1 keeps buffer, 1 gives mix, 0 half of each. */
    @JvmStatic
    fun mixSample(buffer: ShortArray, mix: ShortArray, level: Float) {
        val share = (level + 1) / 2
        for (i in 0 until minOf(buffer.size, mix.size)) {
            buffer[i] = (buffer[i] * (1 - share) + mix[i] * share).roundToInt().toShort()
        }
    }
}
