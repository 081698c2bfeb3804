/*
 * Turns LoadSettings' Uri into a VideoSource and reuses it while the Uri stays the same. It also
 * reports the displayed size, which it reads from that source's format info.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

class LoadState : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  private val loadSettings by stateHandlerResolve<LoadSettings>()
  private var loadedSource: VideoSource? = null

  var isSourcePreloaded = false
    private set

  /** The video of [LoadSettings.source], made once a Uri. */
  val videoSource: VideoSource?
    get() = loadSettings.source?.let { uri ->
      loadedSource?.takeIf { it.uri == uri } ?: VideoSource(uri).also { loadedSource = it }
    }

  /** The size of the source as it is shown, its rotation applied. */
  val sourceSize: ImageSize
    get() = videoSource?.fetchFormatInfo()?.let {
      // A rotation of 90, 270 or −90 swaps the sides, so 1920 × 1080 at 90 reads as 1080 × 1920.
      // With no source the size is ImageSize.ZERO.
      if (it.rotation % 180 == 0) it.size else ImageSize(it.size.height, it.size.width)
    } ?: ImageSize.ZERO

  fun notifySourcePreloaded() {
    isSourcePreloaded = true
  }
}
