package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteOrder
import ly.img.android.pesdk.kotlin_extension.get

/** The audio track of one file, decoded by a MediaCodec to 16-bit PCM. */
class AudioSource(val uri: Uri) {
    class Metadata(val title: String?)

    private val extractorLazy = lazy { MediaExtractor().apply { setDataSource(uri.path!!) } }
    private val extractor by extractorLazy
    private val trackIndex by lazy {
        (0 until extractor.trackCount).firstOrNull {
            extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
        }
    }
    private val decoderLazy = lazy {
        trackIndex?.let { index ->
            extractor.selectTrack(index)
            MediaCodec.createDecoderByType(format!!.getString(MediaFormat.KEY_MIME)!!).apply {
                configure(format!!, null, null, 0)
                start()
            }
        }
    }
    private val decoder by decoderLazy
    private val bufferInfo = MediaCodec.BufferInfo()
    private var inputDone = false
    private var outputDone = false

    /** The track's format, then the decoder's output format once it has told it. */
    private var format: MediaFormat? = null
        get() = field ?: (trackIndex?.let { extractor.getTrackFormat(it) } ?: MediaFormat()).also { field = it }

    val sampleRate get() = format!![MediaFormat.KEY_SAMPLE_RATE, 44100]
    val channelCount get() = format!![MediaFormat.KEY_CHANNEL_COUNT, 1]

    fun fetchMetadata() = MediaMetadataRetriever().run {
        try {
            setDataSource(uri.path)
            Metadata(extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        } finally {
            release()
        }
    }

    /** The next chunk of decoded PCM, null at the end of the track or without one. */
    fun readPcm(): ShortArray? {
        val codec = decoder ?: return null
        while (!outputDone) {
            if (!inputDone) {
                val index = codec.dequeueInputBuffer(TIMEOUT_IN_MICROSECONDS)
                if (index >= 0) {
                    val buffer = codec.getInputBuffer(index)!!
                    val size = extractor.readSampleData(buffer, 0)
                    if (size < 0) {
                        inputDone = true
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    } else {
                        codec.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val index = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                format = codec.outputFormat
            } else if (index >= 0) {
                val output = codec.getOutputBuffer(index)!!
                output.position(bufferInfo.offset).limit(bufferInfo.offset + bufferInfo.size)
                val pcm = ShortArray(bufferInfo.size / 2).also { output.order(PCM_BYTE_ORDER).asShortBuffer().get(it) }
                codec.releaseOutputBuffer(index, false)
                outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                return pcm
            }
        }
        return null
    }

    fun release() {
        if (decoderLazy.isInitialized()) decoder?.release()
        if (extractorLazy.isInitialized()) extractor.release()
    }

    companion object {
        private const val TIMEOUT_IN_MICROSECONDS = 10_000L

        /** The byte order of the decoders' PCM. */
        @JvmField
        val PCM_BYTE_ORDER: ByteOrder = ByteOrder.nativeOrder()
    }
}
