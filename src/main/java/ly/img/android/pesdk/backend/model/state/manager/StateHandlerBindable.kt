/*
 * Gives state and operation classes the StateHandler through which stateHandlerResolve looks up
 * their dependencies.
 */
package ly.img.android.pesdk.backend.model.state.manager

interface StateHandlerBindable {
    var stateHandler: StateHandler
}
