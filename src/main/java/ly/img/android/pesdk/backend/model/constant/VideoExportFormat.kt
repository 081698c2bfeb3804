package ly.img.android.pesdk.backend.model.constant

import android.media.MediaFormat

/** The video formats of an export: [exportFormat] is what SaveSettings stores, [mimeType] the codec. */
enum class VideoExportFormat(val exportFormat: String, val mimeType: String) {
    VIDEO_MP4_H264("mp4/h264", MediaFormat.MIMETYPE_VIDEO_AVC),
    VIDEO_MP4_H265("mp4/h265", MediaFormat.MIMETYPE_VIDEO_HEVC)
}
