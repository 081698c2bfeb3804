/*
 * Drives RoxVideoCompositionOperation over a composition of videoA then videoB and checks which
 * part the preview draws, which time it shows and what sound it plays. render() asks for a 16x16
 * preview and casts the result to the frame buffer texture, whose copiedTexture is the video
 * texture drawn last. Sound is observed through Robolectric's ShadowAudioTrack listener, which
 * records the track and the first sample of each chunk. Because the track is fed from another
 * thread, firstHeard() polls, and listen() has to be called before playback starts.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import android.media.AudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.TestMedia
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.firstSample
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RoxVideoCompositionOperationTest {
    /**
     * Lazy, so each test builds its handler on first use; JUnit makes a new instance per test, so
     * tests share nothing.
     */
    private val stateHandler by lazy { TestMedia.composition(TestMedia.videoA(), TestMedia.videoB()) }
    private val videoState by lazy { stateHandler[VideoState::class] }
    private val operation by lazy { RoxVideoCompositionOperation().also { it.stateHandler = stateHandler } }

    private fun render() = operation.render(Requested(RectF(0f, 0f, 16f, 16f), 16, 16, isPreviewMode = true)) as GlFrameBufferTexture

    /** The first sample of each chunk the AudioTrack is fed, and the track. */
    private val heard = CopyOnWriteArrayList<Int>()
    private var track: AudioTrack? = null

    private fun listen() = ShadowAudioTrack.addAudioDataListener { track, data, _ ->
        this.track = track
        heard.add(firstSample(data))
    }

    /**
     * Polls every millisecond for up to 5 s; if no chunk arrived, first() throws
     * NoSuchElementException and the test fails.
     */
    private fun firstHeard(): Int {
        val end = System.currentTimeMillis() + 5000
        while (heard.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(1)
        return heard.first()
    }

    @Test
    fun previewShowsThePartAndPlaysTheMixedSoundFromThePreviewTime() {
        listen()
        render()
        val shown = render().copiedTexture as GlVideoTexture
        assertTrue(videoState.isReadyToPlay && stateHandler[LoadState::class].isSourcePreloaded)
        assertSame(stateHandler[VideoCompositionSettings::class].videos[0].videoSource, shown.videoSource)

        videoState.seekTimeInNano = 250_000_000
        videoState.startVideo()
        // 0.25 s is A's frame 2000.
        assertEquals(2000, firstHeard())
        videoState.stopVideo()
    }

    @Test
    fun previewSwapsToThePreloadedPartAtTheBoundary() {
        val (partA, partB) = stateHandler[VideoCompositionSettings::class].videos
        // One microsecond before 0.5 s is still inside A, and the frame shown is the one presented
        // at 0.4 s.
        videoState.seekTimeInNano = 499_999_000
        val shownA = render().copiedTexture as GlVideoTexture
        assertSame(partA.videoSource, shownA.videoSource)
        assertEquals(400_000_000L, videoState.resultFramePresentationTimeInNano)

        // Exactly 0.5 s is B's own time 0, while the presentation time stays in composition time.
        videoState.seekTimeInNano = 500_000_000
        val shownB = render().copiedTexture as GlVideoTexture
        assertSame(partB.videoSource, shownB.videoSource)
        // B is shown through its own preloaded texture rather than through A's reused one.
        assertNotSame(shownA, shownB)
        assertEquals(0L, shownB.requestedTimeInNano)
        assertEquals(500_000_000L, videoState.resultFramePresentationTimeInNano)
    }

    @Test
    fun reportsASourceWithoutVideoAsBroken() {
        // A source that holds only an audio track and no video track.
        val stateHandler = TestMedia.composition(TestMedia.register("sound.mp4", 0.5, TestMedia.audioTrack(8000, 1, 0.5) { i, _ -> i }))
        RoxVideoCompositionOperation().also { it.stateHandler = stateHandler }
            .render(Requested(RectF(0f, 0f, 16f, 16f), 16, 16, isPreviewMode = true))
        assertSame(stateHandler[VideoCompositionSettings::class].videos[0], stateHandler[VideoState::class].brokenPart)
    }

    @Test
    fun playerFollowsPlaySeekStopAndMute() {
        listen()
        render()
        videoState.startVideo()
        firstHeard()
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track!!.playState)
        videoState.startSeek()
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track!!.playState)

        // Cleared so firstHeard() waits for the first chunk after the seek rather than returning
        // an earlier one.
        heard.clear()
        videoState.seekTimeInNano = 100_000_000
        videoState.stopSeek()
        // At the rate that turned 0.25 s into 2000, 0.1 s gives 800.
        assertEquals(800, firstHeard())
        videoState.stopVideo()
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track!!.playState)

        stateHandler[TrimSettings::class].isMuted = true
        // Muting reaches the live track: its left volume, read by reflection, drops to 0.
        assertEquals(0f, ReflectionHelpers.getField<Float>(track, "mLeftVolume"), 0f)
    }
}
