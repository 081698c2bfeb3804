package ly.img.android.pesdk.backend.encoder.video

import ly.img.android.opengl.textures.GlTexture

/** An export's video writer: frame by frame, or by copying the source's samples in fast trim mode. */
abstract class VideoEncoder : CodecEncoder {
  open val fastTrimMode = false

  /** Makes the encoder's input current for rendering; the GL stand-in has none to switch. */
  open fun enable() {}

  open fun disable() {}

  open fun addFrame(texture: GlTexture) {}

  /** Copies the next samples; returns their time, or a negative one when all are copied. */
  open fun copyRemainingFramesFromSource() = -1L

  /** Ends the streams and writes the file. */
  abstract fun finalizeVideo()
}
