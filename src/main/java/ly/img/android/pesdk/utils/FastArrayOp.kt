/*
 * Zeroes every element of a ShortArray in place.
 */
package ly.img.android.pesdk.utils

object FastArrayOp {
    @JvmStatic
    fun clear(array: ShortArray) = array.fill(0)
}
