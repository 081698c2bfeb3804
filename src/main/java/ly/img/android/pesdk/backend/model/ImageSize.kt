package ly.img.android.pesdk.backend.model

import java.io.Serializable

data class ImageSize(val width: Int, val height: Int) : Serializable {
    val isZero get() = width == 0 || height == 0

    /** A Double, so that rates divided by it keep their fraction. */
    val pixelCount get() = width.toDouble() * height

    companion object {
        @JvmField
        val ZERO = ImageSize(0, 0)
    }
}
