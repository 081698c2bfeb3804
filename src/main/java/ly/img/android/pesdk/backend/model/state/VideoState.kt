/*
 * Holds the preview player's state and its clock. The clock is a seek time plus the real time
 * elapsed since play started, so start, stop and seek only reset two values. Start, stop and seek
 * changes are dispatched as events, which the composition operation's accessor turns into audio
 * changes, and REQUEST_NEXT_FRAME reaches its next-frame handler. An empty composition has a
 * duration of 0.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.SystemClock
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

class VideoState : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  private val videoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()
  private var playStartInNano = 0L

  /** Where the preview stands; while it plays, the clock runs on from here. */
  var seekTimeInNano = 0L
    set(value) {
      field = value
      // Restarting the count here means that seeking while playing continues from the new time:
      // seek to 2 s, and 0.5 s later the preview reads 2.5 s.
      playStartInNano = SystemClock.elapsedRealtimeNanos()
    }
  var isPlaying = false
    private set
  var inSeekMode = false
    private set
  /** A part shown alone, or null for the whole composition. */
  var selectedPart: CompositionPart? = null
  var hasNextFrame = true
  var resultFramePresentationTimeInNano = 0L
  var isReadyToPlay = false
    private set
  var brokenPart: CompositionPart? = null
    private set

  /** The composition's length. */
  val durationInNano get() = videoCompositionSettings.videos.lastOrNull()?.globalEndInNano ?: 0L

  /** The preview clock: the seek time plus the time played since VIDEO_START. */
  val previewPlayTimeInNano: Long
    get() = seekTimeInNano + if (isPlaying) SystemClock.elapsedRealtimeNanos() - playStartInNano else 0L

  fun startVideo() {
    playStartInNano = SystemClock.elapsedRealtimeNanos()
    isPlaying = true
    stateHandler.dispatch("VideoState.VIDEO_START")
  }

  fun stopVideo() {
    // The clock is read while still playing, so the elapsed time is folded into the seek time
    // before the clock stops.
    seekTimeInNano = previewPlayTimeInNano
    isPlaying = false
    stateHandler.dispatch("VideoState.VIDEO_STOP")
  }

  fun startSeek() {
    inSeekMode = true
    stateHandler.dispatch("VideoState.SEEK_START")
  }

  fun stopSeek() {
    inSeekMode = false
    stateHandler.dispatch("VideoState.SEEK_STOP")
  }

  fun wantNextFrame() = stateHandler.dispatch("VideoState.REQUEST_NEXT_FRAME")

  fun notifyVideoIsReadyToPlay() {
    isReadyToPlay = true
  }

  fun notifyVideoIsBroken(part: CompositionPart) {
    brokenPart = part
  }
}
