/*
 * Base of the render steps. Binding a StateHandler registers the step for events. Each render
 * first runs the one-time GL setup until it succeeds, then clears the dirty flag and produces the
 * texture.
 */
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** One step of the render chain: [render] sets it up once, then renders the requested region. */
abstract class RoxGlOperation : StateHandlerBindable {
    /**
     * Reading stateHandler before it is set throws, since this is lateinit.
     */
    private lateinit var boundStateHandler: StateHandler

    /** Setting it binds the operation's @OnEvent methods. */
    override var stateHandler: StateHandler
        get() = boundStateHandler
        set(value) {
            boundStateHandler = value
            value.bind(this)
        }

    var needSetup = true
        private set

    /** Whether no screen shows the result, as in an export without preview. */
    var isHeadlessRendered = false

    /** Whether the result has changed since the last [render]. */
    var isDirty = true
        private set

    abstract val estimatedMemoryConsumptionFactor: Float

    fun render(requested: Requested): GlTexture? {
        // A setup that returns false is tried again on the next render.
        if (needSetup) needSetup = !glSetup()
        // The flag is cleared before rendering, so a flagAsDirty raised during doOperation
        // survives to the next check.
        isDirty = false
        return doOperation(requested)
    }

    /** Returns whether the setup is done. */
    protected open fun glSetup() = true

    protected abstract fun doOperation(requested: Requested): GlTexture?

    fun flagAsDirty() {
        isDirty = true
    }

    /** The GL context is gone. */
    open fun onRelease() {}

    /** The operation is taken out of the chain. */
    open fun onOperatorReleased() {}
}
