package ly.img.android.pesdk.backend.decoder.media

import ly.img.android.pesdk.backend.encoder.AudioCodec

class OutputBufferCompat(private val codec: AudioCodec) {
    operator fun get(index: Int) = codec.native.getOutputBuffer(index)
}
