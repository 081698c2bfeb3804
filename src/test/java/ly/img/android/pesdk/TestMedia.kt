/*
 * Builds the test fixtures: PCM and video tracks with known sample values, and media files
 * registered with Robolectric's shadow extractor. It also builds an editor state whose composition
 * holds the given files and runs an export the way the editor does. Its shadow encoders record
 * what they receive, so tests can check frame counts and bytes.
 */
package ly.img.android.pesdk

import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The host's part of the tests: files registered with Robolectric's extractor, encoders that count. */
object TestMedia {
    /** 16-bit PCM whose frame i holds value(i, channel) on each channel. */
    fun pcm(frames: Int, channels: Int, value: (Int, Int) -> Int): ByteArray =
        ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.nativeOrder()).apply {
            // Frames are interleaved channel by channel in native byte order, the order that
            // firstSample reads back.
            for (i in 0 until frames) for (channel in 0 until channels) putShort(value(i, channel).toShort())
        }.array()

    fun videoTrack(width: Int = 16, height: Int = 16, fps: Int = 10, configure: MediaFormat.() -> Unit = {}) =
        MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(MediaFormat.KEY_FRAME_RATE, fps)
            configure()
        } to ByteArray(500) { it.toByte() }

    /**
     * The frame count is rate times seconds, for example 8000 × 0.5 = 4000.
     */
    fun audioTrack(sampleRate: Int, channels: Int, seconds: Double, value: (Int, Int) -> Int) =
        MediaFormat.createAudioFormat("audio/raw", sampleRate, channels) to pcm((sampleRate * seconds).toInt(), channels, value)

    /** Registers a file of [tracks] that lasts [seconds]. */
    fun register(name: String, seconds: Double, vararg tracks: Pair<MediaFormat, ByteArray>): Uri {
        // Files share the temp directory, so one name always maps to one path.
        val path = File(System.getProperty("java.io.tmpdir"), name).path
        for ((format, data) in tracks) {
            // KEY_DURATION is in microseconds, so 0.5 s is stored as 500000 on every track.
            format.setLong(MediaFormat.KEY_DURATION, (seconds * 1_000_000).toLong())
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, data)
        }
        return Uri.parse("file://$path")
    }

    /** Half a second of 16x16 video at 10 fps; its sound is 8000 Hz mono, frame i holding i. */
    fun videoA(video: Pair<MediaFormat, ByteArray> = videoTrack()) =
        register("a.mp4", 0.5, video, audioTrack(8000, 1, 0.5) { i, _ -> i })

    /** Like [videoA], its sound 16000 Hz stereo, frame j holding j left and 2j right. */
    fun videoB() = register("b.mp4", 0.5, videoTrack(), audioTrack(16000, 2, 0.5) { j, channel -> j * (channel + 1) })

    /** One second of 8000 Hz mono sound, frame i holding 10000 + i. */
    fun overlay() = register("overlay.wav", 1.0, audioTrack(8000, 1, 1.0) { i, _ -> 10000 + i })

    /** The editor's state with the [sources] as the composition's parts. */
    fun composition(vararg sources: Uri, saveSettings: VideoEditorSaveSettings = VideoEditorSaveSettings()) =
        StateHandler(saveSettings).also { stateHandler ->
            stateHandler[LoadSettings::class].source = sources[0]
            // The later sources are added after source is set, because the SOURCE change clears
            // the list and restarts it from the first source.
            sources.drop(1).forEach { stateHandler[VideoCompositionSettings::class].addPart(CompositionPart(VideoSource(it))) }
        }

    /** Exports the composition as the editor does; returns the file. */
    fun export(stateHandler: StateHandler): File {
        val output = File.createTempFile("export", ".mp4")
        // The output is set before the export starts, because export writes to
        // EditorSaveState.outputUri.
        stateHandler[EditorSaveState::class].outputUri = Uri.fromFile(output)
        // Setting stateHandler binds the composition operation for events, and the save operation
        // shares that handler by delegation. export returns only once the file is done.
        RoxSaveOperation(RoxVideoCompositionOperation().also { it.stateHandler = stateHandler }).export()
        return output
    }

    /** An encoder for [mimeType] that copies its input and keeps what it gets. */
    class Encoder(mimeType: String, bufferSize: Int = 512) {
        var format: MediaFormat? = null
        var frames = 0
        val input = ByteArrayOutputStream()

        init {
            ShadowMediaCodec.addEncoder(mimeType, ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, object : ShadowMediaCodec.CodecConfig.Codec {
                override fun process(input: ByteBuffer, output: ByteBuffer) {
                    // Empty inputs don't count as frames.
                    if (input.hasRemaining()) frames++
                    this@Encoder.input.write(ByteArray(input.remaining()).also { input.duplicate().get(it) })
                    // This copies the same bytes on, because they were read from a duplicate and
                    // input's position is unchanged.
                    output.put(input)
                }

                override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
                    // Keeps the last configured format for the test to inspect.
                    this@Encoder.format = format
                }
            }))
        }
    }
}

/** The first 16-bit sample of [bytes]. */
fun firstSample(bytes: ByteArray) = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder()).short.toInt()
