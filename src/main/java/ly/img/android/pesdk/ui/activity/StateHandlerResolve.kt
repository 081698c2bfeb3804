package ly.img.android.pesdk.ui.activity

import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

/** A lazy property that resolves to the state instance of [T] of this object's StateHandler. */
inline fun <reified T : Any> StateHandlerBindable.stateHandlerResolve() = lazy { stateHandler[T::class] }
