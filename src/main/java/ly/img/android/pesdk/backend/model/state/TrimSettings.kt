/*
 * Holds the trim range and the mute flag; only the mute flag announces its changes.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

class TrimSettings : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  var startTimeInNanoseconds = 0L
  /** 0 exports to the end. */
  var endTimeInNanoseconds = 0L

  /** A muted video is shown and exported without sound; setting it dispatches MUTE_STATE. */
  var isMuted = false
    set(value) {
      // The value is stored before the dispatch, so MUTE_STATE handlers read the new value.
      field = value
      stateHandler.dispatch("TrimSettings.MUTE_STATE")
    }
}
