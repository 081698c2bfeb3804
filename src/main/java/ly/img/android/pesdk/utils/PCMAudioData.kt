/*
 * Decodes one audio source into a growing sample buffer on demand and maps each requested frame
 * down to the source frame at or below it. A read first decodes up to the last source frame it
 * needs, without holding its own lock between chunks, then copies under the lock. The optional
 * daemon thread decodes the rest the same way.
 */
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.kotlin_extension.butMax

/**
 * The decoded PCM of one source, resampled to the asked rate and channel count. It decodes as far
 * as a read needs, or all of it in the background when [autoPreBuffer]. Before 0 and past the end
 * it reads as silence.
 */
class PCMAudioData(val source: AudioSource, autoPreBuffer: Boolean = false) : IPCMAudioData {
    private val decoder = AudioSource(source.uri)
    private val lock = ReentrantLock()
    private var samples = ShortArray(0)
    private var size = 0
    @Volatile
    private var isComplete = false

    init {
        if (autoPreBuffer) thread(isDaemon = true, name = "PCM pre-buffer") { decodeUpTo(Long.MAX_VALUE) }
    }

    private val decodedFrames get() = size / decoder.channelCount

    /** Decodes until source frame [frame] is there or the stream has ended. */
    private fun decodeUpTo(frame: Long) {
        // The lock is taken once per chunk, so readers and the pre-buffer thread interleave. Once
        // release sets isComplete, the loop ends.
        while (lock.withLock { !isComplete && decodedFrames <= frame && decodeChunk() }) Unit
    }

    private fun decodeChunk(): Boolean {
        val chunk = decoder.readPcm() ?: return false.also { isComplete = true }
        // Growing to twice the needed size keeps copies rare: 1000 samples plus a 1024-sample
        // chunk grow the buffer to 4048.
        if (size + chunk.size > samples.size) samples = samples.copyOf((size + chunk.size) * 2)
        chunk.copyInto(samples, size)
        size += chunk.size
        return true
    }

    override fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long {
        val frames = buffer.size / destinationOutputChannelCount
        val rate = decoder.sampleRate
        decodeUpTo((startIndex + frames) * rate / destinationSampleRate)
        lock.withLock {
            val channels = decoder.channelCount
            for (frame in 0 until frames) {
                // With an 8000 Hz source and 16000 Hz output, frames 0, 1, 2 and 3 map to source
                // frames 0, 0, 1 and 1. floorDiv keeps negative indexes below 0, so they read as
                // silence.
                val sourceFrame = Math.floorDiv((startIndex + frame) * rate, destinationSampleRate.toLong())
                val base = (sourceFrame * channels).toInt()
                for (channel in 0 until destinationOutputChannelCount) {
                    buffer[frame * destinationOutputChannelCount + channel] = when {
                        sourceFrame < 0 || sourceFrame >= decodedFrames -> 0
                        // Mono output averages the source channels. For wider output, missing
                        // channels repeat the last source channel, so mono sound plays on both
                        // sides.
                        destinationOutputChannelCount == 1 -> ((0 until channels).sumOf { samples[base + it].toInt() } / channels).toShort()
                        else -> samples[base + minOf(channel, channels - 1)]
                    }
                }
            }
        }
        return startIndex + frames
    }

    override fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float {
        if (isComplete || minIndex <= 0) return 1f
        // An 8000 Hz source read at 8000 Hz, with 1000 frames decoded and a minIndex of 2000,
        // gives 0.5.
        return (decodedFrames.toFloat() * destinationSampleRate / decoder.sampleRate / minIndex).butMax(1f)
    }

    override fun release() {
        lock.withLock {
            isComplete = true
            decoder.release()
        }
    }

    companion object {
        /**
         * For example, 0.5 s at 8000 Hz is sample 4000.
         */
        @JvmStatic
        fun nanoTimeToSampleIndex(timeInNano: Long, sampleRate: Int) = Math.floorDiv(timeInNano * sampleRate, 1_000_000_000L)

        @JvmStatic
        fun sampleIndexToNanoTime(sampleIndex: Long, sampleRate: Int) = sampleIndex * 1_000_000_000L / sampleRate
    }
}
