/*
 * Keeps the composition's parts in order and lays them end to end on one global timeline, each
 * part lasting its trimmed length. All list access goes through a read-write lock. A change
 * recomputes the times under the write lock and dispatches its events only after the lock is
 * released, so handlers see the finished list. Loading a new source replaces the whole list with
 * that one video. A readVideoList block gets the live list, so it must not keep it or call addPart
 * or removePart, because a read lock cannot be upgraded to the write lock.
 */
package ly.img.android.pesdk.backend.model.state

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve

/** The parts of the video composition, one after the other. */
class VideoCompositionSettings : StateHandlerBindable {
  override lateinit var stateHandler: StateHandler
  private val loadState by stateHandlerResolve<LoadState>()
  private val lock = ReentrantReadWriteLock()
  private val parts = ArrayList<CompositionPart>()

  /**
   * Returns a copy, so callers can iterate it while parts are added or removed.
   */
  val videos: List<CompositionPart>
    get() = lock.read { parts.toList() }

  /** Reads the list while no change can happen. */
  fun <T> readVideoList(block: (List<CompositionPart>) -> T): T = lock.read { block(parts) }

  fun addPart(part: CompositionPart) {
    lock.write {
      parts.add(part)
      updateTimes()
    }
    stateHandler.dispatch("VideoCompositionSettings.VIDEO_LIST_CHANGED")
  }

  fun removePart(part: CompositionPart) {
    lock.write {
      parts.remove(part)
      updateTimes()
    }
    stateHandler.dispatch("VideoCompositionSettings.VIDEO_REMOVED")
    stateHandler.dispatch("VideoCompositionSettings.VIDEO_LIST_CHANGED")
  }

  /**
   * The part whose global range holds [positionInNano], or the one [offset] parts after it. In
   * seek mode a position at or past the end gives the last part. No part is hidden here, so
   * [ignoreIsHidden] changes nothing.
   */
  @Suppress("UNUSED_PARAMETER")
  fun getPart(positionInNano: Long, offset: Int = 0, ignoreIsHidden: Boolean, videoIsInSeekMode: Boolean = false) = lock.read {
    // With parts covering [0, 500 ms) and [500, 700 ms), 600 ms gives index 1 and offset 1 then
    // gives null. A position of 700 ms matches nothing, and a negative one matches the first part.
    var index = parts.indexOfFirst { positionInNano < it.globalEndInNano }
    if (index == -1 && videoIsInSeekMode) index = parts.lastIndex
    parts.getOrNull(if (index == -1) -1 else index + offset)
  }

  /** The loaded video becomes the composition's one part. */
  @OnEvent("LoadSettings.SOURCE")
  fun onSourceChanged() {
    val removed = lock.write {
      val hadParts = parts.isNotEmpty()
      parts.clear()
      loadState.videoSource?.let { parts.add(CompositionPart(it)) }
      updateTimes()
      hadParts
    }
    // A removal is reported only if the list had parts before, so the first load reports just the
    // change.
    if (removed) stateHandler.dispatch("VideoCompositionSettings.VIDEO_REMOVED")
    stateHandler.dispatch("VideoCompositionSettings.VIDEO_LIST_CHANGED")
  }

  private fun updateTimes() {
    var time = 0L
    parts.forEachIndexed { index, part ->
      part.globalStartInNano = time
      // Trims of 0–500 ms and 100–300 ms give the global ranges 0–500 ms and 500–700 ms.
      time += part.trimEndInNano - part.trimStartInNano
      part.globalEndInNano = time
      part.isLast = index == parts.lastIndex
    }
  }
}
