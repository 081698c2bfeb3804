/*
 * Base of the export writers. Its StateHandler is the save operation's, and through that the
 * source operation's, so all three resolve the same state. Tiles and the preview texture pass
 * through the save operation.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation

/** An export format's writer, driven chunk by chunk by [RoxSaveOperation]. */
abstract class AbstractRoxSaver(private val saveOperation: RoxSaveOperation) : StateHandlerBindable by saveOperation {
    protected open fun onGlContextCreated() {}

    abstract fun processChunk(iterationStep: Int): ProcessResult

    /** The composition's [region], rendered for the export; null while the chain is not ready. */
    protected fun requestTile(region: MultiRect) = saveOperation.requestTile(region)

    protected fun updatePreviewTexture(texture: GlTexture) {
        saveOperation.previewTexture = texture
    }
}
