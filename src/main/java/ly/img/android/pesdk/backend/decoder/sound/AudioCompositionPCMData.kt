/*
 * Mixes the audio of a video composition with an optional overlay track into interleaved 16-bit
 * PCM buffers on request. Each composition part gets its own PCMAudioData decoder. The decoder is
 * made on first use and kept in a locked map until a video-removed event or release clears it.
 * readData and getBufferFillRate both walk the part list inside readVideoList, turning nanosecond
 * start and trim times into sample indices at the requested rate. The overlay decoder is held
 * apart, rebuilt when its source changes, and freed by release along with the part decoders.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.util.Log
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference

/**
 * autoPreBuffer reaches only the overlay decoder; part decoders are always built with false.
 */
open class AudioCompositionPCMData(stateHandler: StateHandler,
                                   autoPreBuffer: Boolean = false) : IPCMAudioData, StateHandlerBindable {

    override var stateHandler: StateHandler = stateHandler

    val videoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()

    val audioOverlaySettings by stateHandlerResolve<AudioOverlaySettings>()

    val trimSettings by stateHandlerResolve<TrimSettings>()

    /**
     * Keyed by the CompositionPart itself, so each part is decoded by one decoder however often it
     * is read; entries are only ever dropped all together.
     */
    private val pcmCaches = hashMapOf<Any, PCMAudioData>()

    /**
     * A fair lock, so threads reading and clearing decoders get it in arrival order.
     */
    private val cachesLock = ReentrantLock(true)

    // Recreated whenever the selected overlay track changes its audio source
    private val audioOverlayPcm = SingletonReference(
            { audioOverlayPcm: PCMAudioData? ->
                audioOverlayPcm?.source != audioOverlay?.audioSource
            },
            { it?.release() },
            {
                // Gives null when there is no overlay or it has no source, and callers then skip
                // the overlay entirely.
                audioOverlay?.audioSource?.let {
                    PCMAudioData(it, autoPreBuffer)
                }
            }
    )

    /**
     * Scratch buffer that part and overlay audio are decoded into before being mixed into the
     * caller's buffer.
     */
    private var mixBufferCache = ConditionalCache<ShortArray>()

    val audioOverlay: AudioTrackAsset?
        get() = audioOverlaySettings.audioOverlay

    /**
     * The part's start on the composition timeline, as a sample index at sampleRate.
     */
    private fun CompositionPart.indexShiftOf(sampleRate: Int) =
            PCMAudioData.nanoTimeToSampleIndex(this.globalStartInNano, sampleRate)

    /**
     * Trim start within the part's own source, as a sample index.
     */
    private fun CompositionPart.firstIndex(sampleRate: Int) =
            PCMAudioData.nanoTimeToSampleIndex(this.trimStartInNano, sampleRate)

    /**
     * Trim end within the part's own source, as a sample index.
     */
    private fun CompositionPart.lastIndex(sampleRate: Int) =
            PCMAudioData.nanoTimeToSampleIndex(this.trimEndInNano, sampleRate)

    /**
     * The lock keeps two threads from building two decoders for one part or touching the map while
     * it is cleared.
     */
    private fun getPcm(part: CompositionPart) = cachesLock.withLock {
        pcmCaches.getOrPut(part) {
            Log.i("audio", "create PCM fetch this "+part.audioSource.fetchMetadata().title)
            PCMAudioData(part.audioSource, false)
        }
    }

    /**
     * Releases and forgets every part decoder, not only the removed one; parts still in the list
     * get new decoders on their next read.
     */
    @OnEvent("VideoCompositionSettings.VIDEO_REMOVED")
    @SuppressWarnings("unused")
    protected fun clearUnusedPcmCache() = cachesLock.withLock {
        pcmCaches.values.forEach { it.release() }
        pcmCaches.clear()
    }

    /**
     * fillRate starts at 1 and is passed through butMax with the rate of each part whose trim end
     * lies beyond minIndex, then with the overlay's rate if there is an overlay.
     */
    override fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float {
        var fillRate = 1f
        videoCompositionSettings.readVideoList { videos ->
            val compositionIndex = minIndex
            for (part in videos) {
                // Position relative to the part's start, e.g. part at global sample 1000 and
                // minIndex 1500 gives 500, then passed through butMin with the trim start.
                val partIndex = compositionIndex - part.indexShiftOf(destinationSampleRate)
                val firstInternalIndex = part.firstIndex(destinationSampleRate)
                val lastInternalIndex = part.lastIndex(destinationSampleRate)
                if (partIndex < lastInternalIndex) {
                    fillRate = fillRate.butMax(getPcm(part).getBufferFillRate(startIndex, partIndex.butMin(firstInternalIndex), destinationSampleRate))
                }
            }

            val firstInternalIndex =
                    PCMAudioData.nanoTimeToSampleIndex(audioOverlaySettings.startInNanoseconds, destinationSampleRate)
            audioOverlayPcm.value?.getBufferFillRate(
                    startIndex,
                    (compositionIndex - firstInternalIndex).butMin(0L),
                    destinationSampleRate)?.let {
                fillRate = fillRate.butMax(it)
            }
        }
        return fillRate
    }

    override fun readData(buffer: ShortArray,
                          startIndex: Long,
                          destinationSampleRate: Int,
                          destinationOutputChannelCount: Int): Long {
        // Chooses the branch: below 1 the parts are mixed and the overlay is added at this level
        // if it is at least -1; at 1 or more only the overlay is read, straight into buffer, with
        // no part audio.
        val overlayLevel = audioOverlaySettings.audioLevel
        val trimStartInNano = trimSettings.startTimeInNanoseconds

        videoCompositionSettings.readVideoList { videos ->
            if (overlayLevel < 1) {
                // Reuse the mix buffer only while it matches the requested buffer size
                val mixBuffer = mixBufferCache.useIf { it.size == buffer.size }.orCreate {
                    ShortArray(buffer.size)
                }

                // Samples per channel, e.g. 1024 samples in stereo give 512 frames.
                val frameCount = buffer.size / destinationOutputChannelCount
                for (part in videos) {
                    val firstInternalIndex = part.firstIndex(destinationSampleRate)
                    val lastInternalIndex = part.lastIndex(destinationSampleRate)
                    // Source index where this buffer begins: startIndex 5000, global start 4000
                    // and trim start 300 give 1300.
                    val partIndex = startIndex - part.indexShiftOf(destinationSampleRate) + firstInternalIndex
                    // Only chunks that overlap the trimmed range are read, and their samples outside
                    // it are silenced, so the part adds nothing to buffer there.
                    if (partIndex < lastInternalIndex && firstInternalIndex < partIndex + frameCount) {
                        getPcm(part).readData(mixBuffer, partIndex, destinationSampleRate,
                                destinationOutputChannelCount)
                        // Clears samples before the trim start; with trim start 300, partIndex 250
                        // and stereo, the first 100 samples. A negative offset clamps to 0 and
                        // clears nothing.
                        mixBuffer.fill(0, 0, sampleOffset(firstInternalIndex - partIndex, destinationOutputChannelCount, buffer.size))
                        // Clears from the trim end onward; trim end 700, partIndex 250 and stereo
                        // clear from sample 900 to the end.
                        mixBuffer.fill(0, sampleOffset(lastInternalIndex - partIndex, destinationOutputChannelCount, buffer.size))
                        // buffer is not cleared here, so the part's audio is added to whatever the
                        // caller's buffer already holds.
                        MultiAudio.mixSample(buffer, mixBuffer)
                    }
                }

                if (overlayLevel >= -1) {
                    audioOverlayPcm.value?.let {
                        // Offset of the overlay start from the trim start, so composition index
                        // startIndex reads the overlay at startIndex plus this.
                        val overlayFirstInternalIndex =
                                PCMAudioData.nanoTimeToSampleIndex(
                                        audioOverlaySettings.startInNanoseconds - trimStartInNano, destinationSampleRate)
                        it.readData(mixBuffer, startIndex + overlayFirstInternalIndex,
                                destinationSampleRate,
                                destinationOutputChannelCount)
                        MultiAudio.mixSample(buffer, mixBuffer, overlayLevel)
                    }
                }
            } else {
                audioOverlayPcm.value?.let {
                    val overlayFirstInternalIndex =
                            PCMAudioData.nanoTimeToSampleIndex(
                                    audioOverlaySettings.startInNanoseconds - trimStartInNano, destinationSampleRate)
                    it.readData(buffer, startIndex + overlayFirstInternalIndex,
                            destinationSampleRate,
                            destinationOutputChannelCount)
                }
            }
        }

        // The index just after this buffer, startIndex plus its frame count, whether or not any
        // source wrote data.
        return startIndex + buffer.size / destinationOutputChannelCount
    }

    /** The index in an interleaved buffer of [frames] frames on, kept within the buffer. */
    private fun sampleOffset(frames: Long, channelCount: Int, size: Int) = (frames * channelCount).coerceIn(0, size.toLong()).toInt()

    /**
     * The part map is cleared under the same lock getPcm takes, so no decoder is added mid-clear.
     */
    override fun release() {
        mixBufferCache.release()
        audioOverlayPcm.forceDestroy()
        cachesLock.withLock {
            pcmCaches.values.forEach { it.release() }
            pcmCaches.clear()
        }
    }
}
