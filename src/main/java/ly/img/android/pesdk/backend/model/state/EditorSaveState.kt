package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.VideoExportFormat
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

class EditorSaveState : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  private val saveSettings by stateHandlerResolve<SaveSettings>()
  private val trimSettings by stateHandlerResolve<TrimSettings>()
  private val transformSettings by stateHandlerResolve<TransformSettings>()
  private val audioOverlaySettings by stateHandlerResolve<AudioOverlaySettings>()
  private val videoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()

  var outputUri: Uri? = null
  var isInExportMode = false
    private set

  fun determineExportFormat() =
    VideoExportFormat.entries.firstOrNull { it.exportFormat == saveSettings.exportFormat } ?: VideoExportFormat.entries.first()

  /** Whether an edit needs rendered frames: a fixed crop, an overlay, several parts or a trim. */
  fun hasOperations(ignoreTrim: Boolean) =
    transformSettings.aspectConfig.isHasFixedSize || audioOverlaySettings.audioOverlay != null ||
      videoCompositionSettings.videos.size > 1 ||
      (!ignoreTrim && (trimSettings.startTimeInNanoseconds > 0 || trimSettings.endTimeInNanoseconds > 0))

  fun notifyExportStart() {
    isInExportMode = true
    stateHandler.dispatch("EditorSaveState.EXPORT_START")
  }

  fun notifyExportDone() {
    isInExportMode = false
    stateHandler.dispatch("EditorSaveState.EXPORT_DONE")
  }
}
