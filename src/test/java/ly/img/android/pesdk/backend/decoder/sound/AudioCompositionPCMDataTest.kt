/*
 * Checks composition audio against the fixtures' known sample values. It covers mixing with an
 * overlay across a part boundary, trimmed parts, overlay levels, silence outside the composition,
 * rate and channel conversion, the fill rate, and cache clearing when a part is removed.
 */
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.TestMedia
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Video A's sound holds i at 8000 Hz frame i; B's holds 3j in mono at 16000 Hz frame j. */
@RunWith(RobolectricTestRunner::class)
class AudioCompositionPCMDataTest {
    private fun StateHandler.read(start: Long, frames: Int, sampleRate: Int = 8000, channels: Int = 1) =
        ShortArray(frames * channels).also {
            // Every read must return start + frames as the next index.
            assertEquals(start + frames, AudioCompositionPCMData(this).readData(it, start, sampleRate, channels))
        }.map { it.toInt() }

    private fun StateHandler.overlay(level: Float) = apply {
        this[AudioOverlaySettings::class].audioOverlay = AudioTrackAsset(AudioSource(TestMedia.overlay()))
        this[AudioOverlaySettings::class].audioLevel = level
    }

    @Test
    fun mixesThePartsWithTheOverlayAcrossTheBoundary() {
        // B starts at frame 4000 (0.5 s); level 0 takes half of the overlay's 10000 + i.
        val stateHandler = TestMedia.composition(TestMedia.videoA(), TestMedia.videoB()).overlay(0f)
        // Before the boundary, (i + 10000 + i) / 2 gives i + 5000. Past it, output frame k meets
        // B's 3k and overlay frame 4000 + k, so (3k + 14000 + k) / 2 = 7000 + 2k.
        assertEquals((3990 until 4000).map { it + 5000 } + (0 until 10).map { 2 * it + 7000 }, stateHandler.read(3990, 20))
    }

    @Test
    fun readsEachPartInItsTrimmedRangeOnly() {
        val stateHandler = StateHandler(VideoEditorSaveSettings())
        stateHandler[VideoCompositionSettings::class].apply {
            addPart(CompositionPart(VideoSource(TestMedia.videoA()), 100_000_000, 200_000_000))
            addPart(CompositionPart(VideoSource(TestMedia.videoB())))
        }
        // With its 100 to 200 ms trim, A's part spans 800 frames, so index 790 reads A's frame
        // 1590. Index 800 starts B, whose mono value at frame k is 3k.
        assertEquals((1590 until 1600).toList() + (0 until 10).map { 3 * it }, stateHandler.read(790, 20))
    }

    @Test
    fun overlayLevelBelowMinusOneIsLeftOutAndFromOneOnPlaysAloneFromTheTrimStart() {
        val stateHandler = TestMedia.composition(TestMedia.videoA())
        stateHandler[TrimSettings::class].startTimeInNanoseconds = 100_000_000
        stateHandler[AudioOverlaySettings::class].startInNanoseconds = 50_000_000
        // At −1.5 the overlay drops out, and A's own frames 800 to 804 come through.
        assertEquals((800 until 805).toList(), stateHandler.overlay(-1.5f).read(800, 5))
        // At 1.5, index 800 reads overlay frame 400: 800 minus the 800-frame trim start, plus the
        // 400-frame overlay start.
        assertEquals((10400 until 10405).toList(), stateHandler.overlay(1.5f).read(800, 5))
    }

    @Test
    fun readsSilenceBeforeTheStartAndAfterTheEnd() {
        val stateHandler = TestMedia.composition(TestMedia.videoA())
        // Frames −5 to −1, and frames from 4000 on (past A's 4000 frames), read as 0.
        assertEquals(List(5) { 0 } + (0 until 5), stateHandler.read(-5, 10))
        assertEquals((3995 until 4000).toList() + List(5) { 0 }, stateHandler.read(3995, 10))
    }

    @Test
    fun convertsRateAndChannels() {
        val stateHandler = TestMedia.composition(TestMedia.videoA())
        // Each 8000 Hz frame feeds two 16000 Hz frames and is copied to both channels.
        assertEquals(listOf(0, 0, 0, 0, 1, 1, 1, 1), stateHandler.read(0, 4, 16000, 2))
    }

    @Test
    fun fillRateIsThePartOfTheSamplesUpToTheIndexThatIsDecoded() {
        val data = AudioCompositionPCMData(TestMedia.composition(TestMedia.videoA()))
        // Nothing is decoded before the first read.
        assertEquals(0f, data.getBufferFillRate(0, 2000, 8000))
        data.readData(ShortArray(2000), 0, 8000, 1)
        assertEquals(1f, data.getBufferFillRate(0, 2000, 8000))
    }

    @Test
    fun removingAPartClearsThePcmCaches() {
        val stateHandler = TestMedia.composition(TestMedia.videoA(), TestMedia.videoB())
        // The data is bound so that it receives the removal event.
        val data = AudioCompositionPCMData(stateHandler).also { stateHandler.bind(it) }
        fun read() = data.readData(ShortArray(20), 3990, 8000, 1)
        // The first read crosses into B, so the PCM of both parts is made.
        read()
        stateHandler[VideoCompositionSettings::class].apply { removePart(videos[1]) }
        read()
        // A's PCM is made again after the removal.
        assertEquals(3, ShadowLog.getLogsForTag("audio").size)
    }
}
