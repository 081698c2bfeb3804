// Stand-in for the GPU renderer's video texture, which decodes frames on the GPU: it takes the
// size and rotation from the VideoSource and keeps the requested time; no frame is decoded.
package ly.img.android.opengl.textures

import ly.img.android.pesdk.backend.decoder.VideoSource

open class GlVideoTexture : GlTexture() {
    var videoSource: VideoSource? = null
        private set
    var requestedTimeInNano = -1L
        private set
    var videoIsLoaded = false
        private set

    private val format get() = videoSource?.fetchFormatInfo()
    override val width get() = format?.size?.width ?: 0
    override val height get() = format?.size?.height ?: 0
    val rotation get() = format?.rotation ?: 0
    val videoUnsupported get() = videoSource != null && format == null

    /** The decoder's crop insets, in texture pixels: none. */
    val cropLeft = 0
    val cropTop = 0
    val cropRight = 0
    val cropBottom = 0

    fun setSource(videoSource: VideoSource) {
        this.videoSource = videoSource
        videoIsLoaded = false
    }

    open fun clearLoadState() {
        videoSource = null
        videoIsLoaded = false
        requestedTimeInNano = -1L
    }

    fun requestNextFrame(positionInNanoseconds: Long, differentThread: Boolean) {
        requestedTimeInNano = positionInNanoseconds
        // The frame counts as loaded as soon as the source gives format info; with none,
        // videoUnsupported is true and the frame stays unloaded.
        videoIsLoaded = format != null
    }

    /** Loads the frame after [timeInNano]; returns whether the source still has one. */
    fun waitForNextFame(timeInNano: Long): Boolean {
        requestNextFrame(timeInNano + 1, false)
        return timeInNano + 1 < (videoSource?.durationInNano ?: 0L)
    }

    fun decoderRelease() {
        videoIsLoaded = false
    }
}
