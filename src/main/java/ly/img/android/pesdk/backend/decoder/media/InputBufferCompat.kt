package ly.img.android.pesdk.backend.decoder.media

import ly.img.android.pesdk.backend.encoder.AudioCodec

class InputBufferCompat(private val codec: AudioCodec) {
    operator fun get(index: Int) = codec.native.getInputBuffer(index)
}
