/*
 * Export progress as a fraction, plus a flag for a completed export.
 */
package ly.img.android.pesdk.backend.model.state

class ProgressState {
  /** The export's progress, 0 to 1. */
  var exportProgress = 0f
    private set
  var isExportFinished = false
    private set

  fun setExportProgress(start: Long, end: Long, current: Long) {
    // For example, start 0, end 200 and current 50 give 0.25; a current outside start..end clamps
    // to 0 or 1.
    exportProgress = ((current - start).toFloat() / (end - start)).coerceIn(0f, 1f)
  }

  fun notifyExportFinish() {
    isExportFinished = true
  }
}
