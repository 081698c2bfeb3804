package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat

/**
 * Export settings for videos.
 */
open class VideoEditorSaveSettings @JvmOverloads constructor(parcel: Parcel? = null) : SaveSettings(parcel) {
  /** Specify the video bitrate. Default is [TAKE_SOURCE_BIT_RATE] */
  var bitRate: Int by value(TAKE_SOURCE_BIT_RATE, RevertStrategy.NONE)
  /** Alternatively specify the video `bitsPerPixel`. Default is `null`. */
  var bitsPerPixel: Float? by value<Float?>(null, RevertStrategy.NONE)
  /**
   * Specify the export video size.
   * Default value is [TAKE_SOURCE_SIZE]
   */
  var exportSize: ImageSize by value(TAKE_SOURCE_SIZE, RevertStrategy.NONE)
  /**
   * Specify the maximum allowed video size.
   * Default value is UHD / 4K (3840x2160)
   */
  var exportSizeLimit: ImageSize by value(ImageSize(3840, 2160), RevertStrategy.NONE)
  /**
   * Specify the video iFrameInterval.
   * Default value is [DEFAULT_I_FRAME_INTERVAL]
   */
  var iFrameIntervalInSeconds: Int by value(DEFAULT_I_FRAME_INTERVAL, RevertStrategy.NONE)
  /**
   * Specify whether fast trim should be used during video export.
   * Default value is `false`.
   */
  var allowFastTrim: Boolean by value(false, RevertStrategy.NONE)
  /**
   * Specify whether to allow orientation matrix metadata during video export.
   * Default value is `false`.
   */
  var allowOrientationMatrixMetadata: Boolean by value(false, RevertStrategy.NONE)
  /**
   * The export video framerate in frames per second.
   * Default value is [TAKE_SOURCE_FPS]
   */
  var exportFrameRate: Int by value(TAKE_SOURCE_FPS, RevertStrategy.NONE)

  /** Specify the [VideoExportFormat]. */
  fun setVideoExportFormat(exportFormat: VideoExportFormat) {
    // Stores the enum's exportFormat value, not the enum itself.
    this.exportFormat = exportFormat.exportFormat
  }

  override fun clone(): Any {
    return super.clone()
  }

  /**
   * The -1 and ImageSize.ZERO constants are markers meaning "keep the source value", not literal
   * rates or sizes.
   */
  companion object {
    /** Take the source frame rate. */
    const val TAKE_SOURCE_FPS = -1
    /** Take the source video bit rate. */
    const val TAKE_SOURCE_BIT_RATE = -1
    /** Take the source video size. */
    @JvmField
    val TAKE_SOURCE_SIZE = ImageSize.ZERO

    /**
     * Interval in seconds between key frames. At 30 fps, 2 gives one key frame every 60 frames.
     */
    const val DEFAULT_I_FRAME_INTERVAL = 2

    @JvmField
    val CREATOR = object : Parcelable.Creator<VideoEditorSaveSettings> {
      override fun createFromParcel(source: Parcel): VideoEditorSaveSettings {
        // Rebuilds through the same constructor, handing the parcel on to SaveSettings.
        return VideoEditorSaveSettings(source)
      }

      override fun newArray(size: Int): Array<VideoEditorSaveSettings?> {
        // Parcelable.Creator expects a sized array whose slots start as null.
        return arrayOfNulls(size)
      }
    }
  }
}
