/*
 * Small helpers for clamping comparable values and reading MediaFormat integers.
 */
package ly.img.android.pesdk.kotlin_extension

import android.media.MediaFormat

/** This value, but at most [max]. */
fun <T : Comparable<T>> T.butMax(max: T) = if (this > max) max else this

/** This value, but at least [min]. */
fun <T : Comparable<T>> T.butMin(min: T) = if (this < min) min else this

/**
 * An absent key returns the default, so format[MediaFormat.KEY_FRAME_RATE, 30] gives 30 when no
 * rate is set.
 */
operator fun MediaFormat.get(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default
