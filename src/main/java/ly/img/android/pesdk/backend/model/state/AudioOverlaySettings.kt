package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.config.AudioTrackAsset

class AudioOverlaySettings {
  var audioOverlay: AudioTrackAsset? = null
  /** -1 plays the video's sound only, 0 both evenly, 1 the overlay only; below -1 no overlay. */
  var audioLevel = 0f
  /** Where the overlay track starts playing. */
  var startInNanoseconds = 0L
}
