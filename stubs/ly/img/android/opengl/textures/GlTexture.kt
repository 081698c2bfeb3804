// Stand-in for the OpenGL ES texture of the GPU renderer, which is not rebuilt here: it keeps the
// size and the state that the calls set, and draws nothing.
package ly.img.android.opengl.textures

open class GlTexture {
    open val width: Int = 0
    open val height: Int = 0
    var behave = 0
        private set

    /** The GL filter, as GL_LINEAR. */
    fun setBehave(behave: Int) {
        this.behave = behave
    }

    /** The frame that an encoder takes from this texture: a blank YUV 4:2:0 frame of that size. */
    fun readYuvFrame(width: Int, height: Int) = ByteArray(width * height * 3 / 2)

    open fun releaseGlContext() {}
}
