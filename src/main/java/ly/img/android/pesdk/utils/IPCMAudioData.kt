/*
 * A source of 16-bit PCM that callers pull from at their own sample rate and channel count, using
 * the fill rate to see how much is already decoded.
 */
package ly.img.android.pesdk.utils

/** 16-bit PCM that can be read at any rate and channel count. */
interface IPCMAudioData {
    /**
     * Fills [buffer] with interleaved frames from frame [startIndex] on; returns the index after the
     * last frame written.
     */
    fun readData(buffer: ShortArray, startIndex: Long, destinationSampleRate: Int, destinationOutputChannelCount: Int): Long

    /** The share, 0 to 1, of the samples up to [minIndex] that is decoded. */
    fun getBufferFillRate(startIndex: Long, minIndex: Long, destinationSampleRate: Int): Float

    fun release()
}
