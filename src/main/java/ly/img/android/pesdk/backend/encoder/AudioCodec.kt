package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import ly.img.android.pesdk.backend.encoder.video.CompositionAudioEncoder

/** An AAC encoder fed with 16-bit PCM. */
class AudioCodec {
    val format: MediaFormat = MediaFormat.createAudioFormat(
        MediaFormat.MIMETYPE_AUDIO_AAC,
        CompositionAudioEncoder.DEFAULT_SAMPLE_RATE,
        CompositionAudioEncoder.DEFAULT_CHANNEL_COUNT
    ).apply {
        setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
        setInteger(MediaFormat.KEY_BIT_RATE, 128_000)
    }
    val native: MediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    }
    @Volatile
    private var endOfStreamQueued = false

    fun start() = native.start()

    fun stop() = native.stop()

    fun release() = native.release()

    fun dequeueInputBuffer(timeoutUs: Long) = native.dequeueInputBuffer(timeoutUs)

    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
        native.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
        if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) endOfStreamQueued = true
    }

    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long) = native.dequeueOutputBuffer(info, timeoutUs)

    fun releaseOutputBuffer(index: Int, render: Boolean) = native.releaseOutputBuffer(index, render)

    /**
     * Queues an empty input buffer flagged end of stream, once; MediaCodec's own call serves
     * surface input only.
     */
    fun signalEndOfInputStream() {
        if (endOfStreamQueued) return
        val index = dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
        if (index >= 0) queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private companion object {
        const val TIMEOUT_IN_MICROSECONDS = 500_000L
    }
}
