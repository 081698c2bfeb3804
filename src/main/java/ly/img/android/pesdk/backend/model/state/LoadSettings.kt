/*
 * Holds the Uri of the video to edit and announces every change.
 */
package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable

class LoadSettings : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler

  /** The video to edit; setting it dispatches SOURCE. */
  var source: Uri? = null
    set(value) {
      // The value is stored before the dispatch, so handlers read the new Uri; setting the same
      // Uri again still dispatches.
      field = value
      stateHandler.dispatch("LoadSettings.SOURCE")
    }
}
