/*
 * Shows the wiring an app needs for an export. A StateHandler is built around
 * VideoEditorSaveSettings; the first video is set as the load source, the second is added as a
 * composition part, and an audio overlay and an output Uri are set. A RoxVideoCompositionOperation
 * is given that handler and passed to RoxSaveOperation, whose export() writes the file. All state,
 * and the test encoders, are set up before export() runs. Nothing is asserted, and the result is
 * only printed.
 */
package ly.img.android.pesdk.example

import android.media.MediaFormat
import android.net.Uri
import java.io.File
import ly.img.android.pesdk.TestMedia
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The library's start: exports two videos and an audio overlay to one file. */
@RunWith(RobolectricTestRunner::class)
class ExportExample {
    @Test
    fun exportComposition() {
        // The host's part: Robolectric stands for the device. Its extractor gets two 16x16 videos
        // with an H.264 and a raw audio track, and an overlay; its encoders count what they get.
        val first = TestMedia.videoA()
        val second = TestMedia.videoB()
        val overlay = TestMedia.overlay()
        val video = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_AVC)
        val audio = TestMedia.Encoder(MediaFormat.MIMETYPE_AUDIO_AAC)

        // The app's part.
        val stateHandler = StateHandler(VideoEditorSaveSettings())
        stateHandler[LoadSettings::class].source = first
        // Further parts are wrapped as VideoSource, then CompositionPart, while the first video
        // comes in through LoadSettings.
        stateHandler[VideoCompositionSettings::class].addPart(CompositionPart(VideoSource(second)))
        stateHandler[AudioOverlaySettings::class].audioOverlay = AudioTrackAsset(AudioSource(overlay))
        val output = File.createTempFile("export", ".mp4")
        stateHandler[EditorSaveState::class].outputUri = Uri.fromFile(output)

        // The handler has to be assigned before export, because the operation gets its state from
        // it.
        val composition = RoxVideoCompositionOperation().also { it.stateHandler = stateHandler }
        RoxSaveOperation(composition).export()

        // Halving the audio byte count gives the number of 16-bit samples.
        println("${output.length()} bytes written, ${video.frames} frames, ${audio.input.size() / 2} audio samples")
    }
}
