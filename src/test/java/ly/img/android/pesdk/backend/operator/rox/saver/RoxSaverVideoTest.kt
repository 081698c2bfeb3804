/*
 * Exports compositions through TestMedia.export and checks the formats the test encoders were
 * given, what they received and the length of the written file. exportFormat is the shared helper.
 * It registers a fresh 0.2 s source under a unique name, applies the configure block and the
 * current aspect, exports muted and returns the AVC encoder's format. exportSize and rates read
 * the size, or the frame and bit rate, from that format. The aspect field is read on every call,
 * so once a test sets it, every later call in that test uses it.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import android.media.MediaFormat
import android.os.Looper
import ly.img.android.pesdk.TestMedia
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.firstSample
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoxSaverVideoTest {
    /**
     * One 16x16 YUV 4:2:0 frame is 256 luma bytes plus 128 chroma bytes, 384 in all.
     */
    private val frameSize = 16 * 16 * 3 / 2

    @Test
    fun exportsThePartsWithTheirMixedAudio() {
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val audio = TestMedia.Encoder(MediaFormat.MIMETYPE_AUDIO_AAC)
        val stateHandler = TestMedia.composition(TestMedia.videoA(), TestMedia.videoB())
        stateHandler[AudioOverlaySettings::class].audioOverlay = AudioTrackAsset(AudioSource(TestMedia.overlay()))

        val file = TestMedia.export(stateHandler)

        assertEquals(10, video.frames)
        // 44100 × 2 × 2 = 176400 bytes, one second of 16-bit stereo at 44100 Hz.
        assertTrue(audio.input.size() >= 44100 * 2 * 2)
        // A's 0 mixed evenly with the overlay's 10000.
        assertEquals(5000, firstSample(audio.input.toByteArray()))
        // The file must hold exactly what the encoders received: 10 × 384 = 3840 video bytes plus
        // all the audio bytes.
        assertEquals(10L * frameSize + audio.input.size(), file.length())
        // Runs what is queued on the main looper, so the progress and save state are read after
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(stateHandler[ProgressState::class].exportProgress > 0.5f)
        assertTrue(stateHandler[ProgressState::class].isExportFinished)
        assertFalse(stateHandler[EditorSaveState::class].isInExportMode)
    }

    private var sources = 0

    /** The encoder's format for a muted export of a 0.2 s source of that size. */
    private fun exportFormat(width: Int, height: Int, bitRate: Int = 0, configure: VideoEditorSaveSettings.() -> Unit = {}): MediaFormat {
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC, 4096)
        val source = TestMedia.register("${sources++}.mp4", 0.2, TestMedia.videoTrack(width, height) {
            if (bitRate > 0) setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        })
        val stateHandler = TestMedia.composition(source, saveSettings = VideoEditorSaveSettings().apply(configure))
        stateHandler[TrimSettings::class].isMuted = true
        stateHandler[TransformSettings::class].aspectConfig = aspect
        TestMedia.export(stateHandler)
        return video.format!!
    }

    private var aspect = TransformSettings.AspectConfig()

    private fun exportSize(width: Int, height: Int, configure: VideoEditorSaveSettings.() -> Unit) =
        exportFormat(width, height, configure = configure).run { "${getInteger(MediaFormat.KEY_WIDTH)}x${getInteger(MediaFormat.KEY_HEIGHT)}" }

    @Test
    fun exportSizeFollowsTheLimitOrElseTheFixedAspectTheCropRegionOrTheExportSize() {
        // The 40x20 source keeps its size by default; a 20x16 limit scales it by 0.5 to 20x10, and
        // a 30x12 limit by min(30/40, 12/20) = 0.6 to 24x12.
        assertEquals("40x20", exportSize(40, 20) {})
        assertEquals("20x10", exportSize(40, 20) { exportSizeLimit = ImageSize(20, 16) })
        assertEquals("24x12", exportSize(40, 20) { exportSizeLimit = ImageSize(30, 12) })
        // The limit follows the orientation: for 20x40 the longer sides are matched, so 20x16
        // gives 0.5 (10x20) and 30x12 gives 0.6 (12x24).
        assertEquals("10x20", exportSize(20, 40) { exportSizeLimit = ImageSize(20, 16) })
        assertEquals("12x24", exportSize(20, 40) { exportSizeLimit = ImageSize(30, 12) })
        // A zero limit leaves the source size, and with it an exportSize of 8x6 is used.
        assertEquals("40x20", exportSize(40, 20) { exportSizeLimit = ImageSize.ZERO })
        assertEquals("8x6", exportSize(40, 20) { exportSizeLimit = ImageSize.ZERO; exportSize = ImageSize(8, 6) })
        aspect = TransformSettings.AspectConfig(10, 10)
        // With a 10:10 aspect the result is 10x10 despite exportSize 8x6, and default settings
        // give 20x20 from the 40x20 source.
        assertEquals("10x10", exportSize(40, 20) { exportSizeLimit = ImageSize.ZERO; exportSize = ImageSize(8, 6) })
        assertEquals("20x20", exportSize(40, 20) {})
    }

    private fun rates(bitRate: Int = 0, configure: VideoEditorSaveSettings.() -> Unit = {}) =
        exportFormat(16, 16, bitRate, configure).run { getInteger(MediaFormat.KEY_FRAME_RATE) to getInteger(MediaFormat.KEY_BIT_RATE) }

    @Test
    fun frameRateAndBitRateFollowTheSettingsOrTheSource() {
        // The source has 16x16 pixels at 10 frames/s, so 2560 pixels a second; 205 and 102 (at 5
        // fps) are about 0.08 bits each, and 0.5 gives 1280.
        assertEquals(10 to 205, rates())
        assertEquals(5 to 102, rates { exportFrameRate = 5 })
        assertEquals(10 to 1280, rates { bitsPerPixel = 0.5f })
        // A fixed bitRate is taken as is; otherwise the source's 20000 scales with the pixel
        // count, a quarter for 8x8, which gives 5000.
        assertEquals(10 to 12345, rates { bitRate = 12345 })
        assertEquals(10 to 5000, rates(20000) { exportSizeLimit = ImageSize(8, 8) })
    }

    @Test
    fun mutedExportHasNoAudioTrack() {
        val audio = TestMedia.Encoder(MediaFormat.MIMETYPE_AUDIO_AAC)
        val stateHandler = TestMedia.composition(TestMedia.videoA())
        stateHandler[TrimSettings::class].isMuted = true
        // 5 × 384 = 1920 bytes and no audio, since the audio encoder is never configured.
        assertEquals(5L * frameSize, TestMedia.export(stateHandler).length())
        assertNull(audio.format)
    }

    @Test
    fun trimmedExportHoldsOnlyTheRange() {
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val audio = TestMedia.Encoder(MediaFormat.MIMETYPE_AUDIO_AAC)
        val stateHandler = TestMedia.composition(TestMedia.videoA(), TestMedia.videoB())
        stateHandler[TrimSettings::class].startTimeInNanoseconds = 200_000_000
        stateHandler[TrimSettings::class].endTimeInNanoseconds = 600_000_000
        TestMedia.export(stateHandler)
        // 0.2–0.6 s holds 4 of the 10-per-second frames, and the audio starts with A's value at
        // 0.2 s, 1600; its length is 0.4 s of 16-bit stereo at 44100 Hz, 70560 bytes, plus up to
        // 1024.
        assertEquals(4, video.frames)
        assertEquals(1600, firstSample(audio.input.toByteArray()))
        assertTrue(audio.input.size() in 44100 * 4 * 2 / 5..44100 * 4 * 2 / 5 + 1024)
    }

    @Test
    fun fastTrimCopiesTheSourceSamples() {
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val settings = VideoEditorSaveSettings().apply { allowFastTrim = true }
        val file = TestMedia.export(TestMedia.composition(TestMedia.videoA(), saveSettings = settings))
        // The video encoder is never configured, and the file is the source's track bytes followed
        // by its audio, copied unchanged.
        assertNull(video.format)
        assertArrayEquals(TestMedia.videoTrack().second + TestMedia.pcm(4000, 1) { i, _ -> i }, file.readBytes())
    }

    @Test
    fun fastTrimFallsBackToReEncodingForAnotherSize() {
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val settings = VideoEditorSaveSettings().apply {
            allowFastTrim = true
            exportSizeLimit = ImageSize(8, 8)
        }
        TestMedia.export(TestMedia.composition(TestMedia.videoA(), saveSettings = settings))
        // An 8x8 limit changes the size, so the samples can't be copied and all 5 frames are
        // re-encoded at width 8.
        assertEquals(8, video.format!!.getInteger(MediaFormat.KEY_WIDTH))
        assertEquals(5, video.frames)
    }
}
