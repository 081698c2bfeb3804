/*
 * Drives an export. It shares the source operation's StateHandler by delegation, steps a
 * RoxSaverVideo through setup, chunk processing and finishing, and hands the saver tiles that the
 * source renders in export mode. Progress is marked finished only on success, while the save state
 * hears of the end in every case.
 */
package ly.img.android.pesdk.backend.operator.rox

import kotlin.math.roundToInt
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.operator.rox.saver.ProcessResult
import ly.img.android.pesdk.backend.operator.rox.saver.RoxSaverVideo
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

/** The export: runs [RoxSaverVideo] over what [sourceOperation] renders in export mode. */
class RoxSaveOperation(private val sourceOperation: RoxGlOperation) : StateHandlerBindable by sourceOperation {
    private val saveState by stateHandlerResolve<EditorSaveState>()
    private val progressState by stateHandlerResolve<ProgressState>()

    /** The last tile of an interrupted export, for the preview. */
    var previewTexture: GlTexture? = null

    /** Writes the composition to [EditorSaveState.outputUri]; returns when the file is done. */
    fun export() {
        val saver = RoxSaverVideo(this)
        saveState.notifyExportStart()
        try {
            saver.onGlContextCreated()
            saver.startExport()
            saver.startChunkBench()
            var step = 0
            // Both PROCESSING and INIT_PHASE repeat the loop, and the step counter grows on every
            // pass.
            while (saver.processChunk(step++) != ProcessResult.DONE) Unit
            saver.progressUpdateEnabled = false
            saver.finishingExport()
            progressState.notifyExportFinish()
        } finally {
            // This is in finally, so it runs even when a step throws.
            saveState.notifyExportDone()
        }
    }

    /**
     * The region is rounded to whole pixels: a 1920.4 × 1080.6 region renders at 1920 × 1081.
     */
    fun requestTile(region: MultiRect) = sourceOperation.render(
        Requested(region, region.width.roundToInt(), region.height.roundToInt(), isPreviewMode = false)
    )
}
