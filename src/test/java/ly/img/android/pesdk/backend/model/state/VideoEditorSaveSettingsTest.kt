/*
 * Checks that VideoEditorSaveSettings keeps every export value through a Parcel round trip and
 * through clone, and that the chosen export format sets the MIME type the video encoder is
 * configured with. The first test sets each field to a non-default value and compares the
 * read-back and cloned objects through values(). The second exports a muted one-part composition
 * and reads the MIME type from the format the HEVC test encoder received.
 */
package ly.img.android.pesdk.backend.model.state

import android.media.MediaFormat
import android.os.Parcel
import ly.img.android.pesdk.TestMedia
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEditorSaveSettingsTest {
    /**
     * The order here must match the expected list in the first test, because the two lists are
     * compared element by element.
     */
    private fun VideoEditorSaveSettings.values() = listOf(
        bitRate, bitsPerPixel, exportSize, exportSizeLimit, iFrameIntervalInSeconds,
        allowFastTrim, allowOrientationMatrixMetadata, exportFrameRate, exportFormat
    )

    @Test
    fun parcelAndCloneKeepEveryValue() {
        val settings = VideoEditorSaveSettings().apply {
            bitRate = 1000
            bitsPerPixel = 0.5f
            exportSize = ImageSize(8, 6)
            exportSizeLimit = ImageSize(100, 50)
            iFrameIntervalInSeconds = 5
            allowFastTrim = true
            allowOrientationMatrixMetadata = true
            exportFrameRate = 24
            setVideoExportFormat(VideoExportFormat.VIDEO_MP4_H265)
        }
        val parcel = Parcel.obtain().apply {
            settings.writeToParcel(this, 0)
            // Rewinds the parcel so createFromParcel reads from the first written byte instead of
            // from the end of the data.
            setDataPosition(0)
        }
        val expected = listOf(1000, 0.5f, ImageSize(8, 6), ImageSize(100, 50), 5, true, true, 24, "mp4/h265")
        assertEquals(expected, VideoEditorSaveSettings.CREATOR.createFromParcel(parcel).values())

        val clone = settings.clone() as VideoEditorSaveSettings
        // Only the clone is changed, so the original must still give 1000 and the clone must
        // differ in its first value alone.
        clone.bitRate = 7
        assertEquals(expected, settings.values())
        assertEquals(listOf(7) + expected.drop(1), clone.values())
    }

    @Test
    fun exportFormatGivesTheEncodersMimeType() {
        val hevc = TestMedia.Encoder(MediaFormat.MIMETYPE_VIDEO_HEVC)
        val settings = VideoEditorSaveSettings().apply { setVideoExportFormat(VideoExportFormat.VIDEO_MP4_H265) }
        val stateHandler = TestMedia.composition(TestMedia.videoA(), saveSettings = settings)
        // Muting means only a video track is encoded.
        stateHandler[TrimSettings::class].isMuted = true
        TestMedia.export(stateHandler)
        assertEquals(MediaFormat.MIMETYPE_VIDEO_HEVC, hevc.format!!.getString(MediaFormat.KEY_MIME))
    }
}
