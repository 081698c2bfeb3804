package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/** What the StateHandler calls on a bound object: one accessor a class, calling its @OnEvent methods. */
interface EventAccessorInterface {
    /** Calls the methods of [target] that listen to [event]. */
    fun dispatch(stateHandler: StateHandler, target: Any, event: String)

    /** Calls the methods of [target] whose doInitCall is true; once, when it is bound. */
    fun initCall(stateHandler: StateHandler, target: Any)
}
