/*
 * Editor-screen state built from other state: the image rect comes from LoadState's rotated source
 * size, and the crop region combines that rect with TransformSettings' aspect. Both are resolved
 * lazily through stateHandler, so stateHandler must be set before either is read. The RESUME event
 * reaches RoxVideoCompositionOperation.onResumeEditor through its event accessor.
 */
package ly.img.android.pesdk.backend.model.state

import android.graphics.RectF
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

class EditorShowState : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  private val loadState by stateHandlerResolve<LoadState>()
  private val transformSettings by stateHandlerResolve<TransformSettings>()

  var isFinishingNow = false

  /** The source image rect. */
  val imageRectF: RectF
    get() = loadState.sourceSize.let { RectF(0f, 0f, it.width.toFloat(), it.height.toFloat()) }

  /** The whole source, or the centred rect of a fixed crop aspect. */
  fun obtainCropRegion(): MultiRect {
    val aspect = transformSettings.aspectConfig
    val image = imageRectF
    // The size counts as fixed only when both crop sides are positive, so AspectConfig(0, 1080)
    // takes the whole image.
    return if (aspect.isHasFixedSize) {
      MultiRect.generateCenteredRect(MultiRect.obtain(), image.width().toDouble(), image.height().toDouble(),
        aspect.cropWidth.toDouble(), aspect.cropHeight.toDouble(), false)
    } else {
      MultiRect.obtain(image)
    }
  }

  /** The editor returns from a pause. */
  fun notifyResume() = stateHandler.dispatch("EditorShowState.RESUME")
}
