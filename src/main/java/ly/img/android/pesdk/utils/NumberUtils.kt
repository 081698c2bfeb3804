/*
 * Rounds a Long to the nearest multiple of a step, with halves going up: step 4 turns 7 into 8, 5
 * into 4 and 6 into 8. It also converts Longs between time units.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.TimeUnit

/** [value] rounded to the nearest multiple of [step]. */
fun roundToNextStep(value: Long, step: Long) = Math.floorDiv(value + step / 2, step) * step

/**
 * TimeUnit.convert truncates, so 1500 ms converts to 1 second.
 */
fun Long.convert(from: TimeUnit, to: TimeUnit) = to.convert(this, from)
