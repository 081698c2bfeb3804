// Stand-in for the GPU renderer's frame buffer texture: it keeps its size and the texture last copied
// into it, and draws nothing.
package ly.img.android.opengl.textures

import android.graphics.RectF

class GlFrameBufferTexture : GlTexture() {
    override var width = 0
    override var height = 0
    var copiedTexture: GlTexture? = null
        private set

    fun changeSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    /** Starts drawing into this texture, cleared first when [clear]. */
    fun startRecord(clear: Boolean, clearColor: Int) {
        if (clear) copiedTexture = null
    }

    fun stopRecord() {}

    /** Draws [other] into this texture, its [ownRectangle] region filling it. */
    fun copyChunkOf(other: GlTexture, ownRectangle: RectF, paintColor: Int) {
        // Ignores ownRectangle and paintColor; tests read the kept texture as what was shown.
        copiedTexture = other
    }
}
