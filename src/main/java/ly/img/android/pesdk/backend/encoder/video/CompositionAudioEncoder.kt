/*
 * Encodes the audio of a composition into a muxer track. A decoder thread pulls PCM samples from
 * AudioCompositionPCMData into the codec's input buffers until the time target set by decodeSource
 * is reached, then sleeps. An encoder thread drains encoded buffers and writes them to the muxer
 * once the track is added and the muxer has started. Callers run start, then decodeSource
 * repeatedly, then signalEndOfInputStream, and finally stop, which releases the codec and the PCM
 * data.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.annotation.SuppressLint
import android.media.AudioFormat.CHANNEL_OUT_STEREO
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodec.BufferInfo
import android.media.MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
import android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
import android.media.MediaCodec.INFO_TRY_AGAIN_LATER
import android.media.MediaFormat
import android.util.Log
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.convert

internal class CompositionAudioEncoder(
  private val stateHandler: StateHandler,
  private val muxer: NativeMediaMuxer,
  private val codec: AudioCodec,
  private val startAtNanosecond: Long = 0,
  private val endAtNanosecond: Long = Long.MAX_VALUE
) : CodecEncoder {
  private var mediaFormat: MediaFormat = codec.format
  private var trackIndex = -1
  private var bufferInfo = BufferInfo()
  /**
   * Sample rate and channel count come from the codec format, with the companion defaults if the
   * key is absent.
   */
  private var sampleRate = mediaFormat.get(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE)
  private var channelCount = mediaFormat.get(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT)


  @Suppress("unused")
  private val channelMask = mediaFormat.get(MediaFormat.KEY_CHANNEL_MASK, DEFAULT_CHANNEL_MASK)
  private var sampleBuffer = ConditionalCache<ShortArray>()

  private fun release() {
    codec.stop()
    codec.release()

    pcmData.release()
  }

  /**
   * Output buffers are read by index in drainEncoder, and each one is returned to the codec after
   * use.
   */
  @SuppressLint("WrongConstant")
  @Suppress("DEPRECATION")

  private var encoderOutputBuffers = OutputBufferCompat(codec)

  /**
   * Input buffers are created on first use by the decoder thread.
   */
  private val encoderInputBuffers by lazy {
    InputBufferCompat(codec)
  }
  private var endOfStreamIsFlushed = false
  private var endOfStreamIsSent = false
  @Volatile
  private var encoderAskToStop = false

  @Volatile
  internal var audioDecoderAskToStop = false

  @Volatile
  internal var audioEncoderDone = false
  /**
   * Presentation time of the last dequeued output buffer, rounded up to the end of its
   * microsecond.
   */
  private var encodedPresentationTimeInNanoseconds = -1L
  internal var maxPresentationTimeInNanoseconds = 0L
  /**
   * Sample position in the composition where reading starts, derived from startAtNanosecond;
   * readData advances it with each chunk.
   */
  private var globalIndex = PCMAudioData.nanoTimeToSampleIndex(startAtNanosecond, sampleRate)
  internal val audioDecoderSleepLock = ReentrantLock()

  private val decodeThread = SingletonReference {
    TerminableThread("Decoder " + System.nanoTime()) { loop ->
      decodeSourceFrame(maxPresentationTimeInNanoseconds)
      // Check if we are at the last step
      if (currentGlobalPresentationTimeNanoseconds >= maxPresentationTimeInNanoseconds) {
        // Reached only after signalEndOfInputStream sets the flag; the decoder thread then sends
        // end of stream itself and ends its loop.
        if (audioDecoderAskToStop) {
          loop.isAlive = false
          endOfStreamIsSent = true
          codec.signalEndOfInputStream()
          return@TerminableThread
        }

        // The current mux step is done so we can sleep and wait for the next step
        audioDecoderSleepLock.withLock { loop.sleep(100000000L) }
      }
    }
  }

  private val pcmData = AudioCompositionPCMData(stateHandler, false)

  private val encodeThread = SingletonReference {
    TerminableThread("Encoder " + System.nanoTime()) { loop ->
      // This is going to drain the encoder data to the muxer until reaching the end of the
      // encoded data.
      drainEncoder(loop)
    }
  }

  fun start() {
    codec.start()
    decodeThread.value.start()
    encodeThread.value.start()
  }

  fun stop() {
    // Does nothing if the encoder thread was never created, so stop before start releases nothing.
    if (encodeThread.exists()) {
      encoderAskToStop = true

      encodeThread.destroy({
        it.terminateSync(false)
        release()
      })
    }
  }

  fun decodeSource(maxPresentationTimeInNanoseconds: Long) {
    // The target only moves forward in step with the muxer; each call lets the decoder feed audio
    // up to the new time.
    audioDecoderSleepLock.withLock {
      this.maxPresentationTimeInNanoseconds = maxPresentationTimeInNanoseconds
      decodeThread.ifExists?.awakeIfSleeping()
    }
  }

  private var currentGlobalPresentationTimeNanoseconds: Long
  internal fun decodeSourceFrame(maxTime: Long = Long.MAX_VALUE, sendEndOfStream: Boolean = false): Boolean {
    // Once the encoder has emitted end of stream, no further input is queued.
    if (endOfStreamIsFlushed) return false
    try {
      // Waits up to 500 ms (500000 µs) for a free input buffer; on timeout nothing is queued this
      // round.
      val inputBufferIndex = codec.dequeueInputBuffer(TimeUnit.MILLISECONDS.toMicros(500))
      if (inputBufferIndex >= 0) {
        encoderInputBuffers[inputBufferIndex]?.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()?.also { shortBuffer ->
          shortBuffer.clear()

          val capacity = shortBuffer.capacity()

          // Reuse the cached sample array if it has the right size, otherwise create a new one
          val sampleBuffer = sampleBuffer.useIf { it.size == capacity }.andPrepare {
            FastArrayOp.clear(it)
          }.orCreate { ShortArray(capacity) }

          globalIndex = pcmData.readData(sampleBuffer, globalIndex, sampleRate, channelCount)
          shortBuffer.put(sampleBuffer).position(0)

          val newGlobalPresentationTime = PCMAudioData.sampleIndexToNanoTime(globalIndex, sampleRate)

          // End of stream is flagged on the first chunk whose end reaches endAtNanosecond.
          val effectiveFlag = if (newGlobalPresentationTime < endAtNanosecond) 0 else BUFFER_FLAG_END_OF_STREAM

          // The length is in bytes, two per short: a 2048-short buffer queues 4096 bytes. The
          // timestamp is relative to the start: a chunk at 1.5 s with start 1 s gets 500000 µs.
          codec.queueInputBuffer(inputBufferIndex,
            0, sampleBuffer.size * 2,
            (currentGlobalPresentationTimeNanoseconds - startAtNanosecond).convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS), effectiveFlag)

          // Advanced only after queuing, so each buffer carries the start time of its own chunk.
          currentGlobalPresentationTimeNanoseconds = newGlobalPresentationTime
        }
      }
    } catch (e: Exception) {
      // Errors are logged and swallowed; the return value still reflects the current time.
      e.printStackTrace()
    }

    // True while the queued audio is still below maxTime, telling the caller more frames are
    // needed.
    val hasLeftFrames = currentGlobalPresentationTimeNanoseconds < maxTime

    // End of stream is sent here only when requested and the target has been reached.
    if (sendEndOfStream && !hasLeftFrames) {
      endOfStreamIsSent = true
      codec.signalEndOfInputStream()
    }
    return hasLeftFrames
  }

  internal fun drainEncoder(loop: TerminableLoop) {
    while (loop.isAlive) {
      if (endOfStreamIsFlushed) {
        return
      }

      // Output is pulled before the track exists so the format-change event can add it;
      // afterwards, dequeuing waits until the muxer has started.
      if (muxer.muxerStarted || trackIndex == -1) {
        val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
        if (encoderStatus >= 0) {
          val encodedData = encoderOutputBuffers[encoderStatus]
            ?: throw RuntimeException("EncoderOutputBuffer $encoderStatus was null.")

          // Adding 999 maps a microsecond value to the last nanosecond inside it: 1234 µs becomes
          // 1234999 ns.
          encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999

          if (bufferInfo.flags and BUFFER_FLAG_CODEC_CONFIG != 0) {
            // The codec config data was pulled out and fed to the muxer when we got
            // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
          } else if (bufferInfo.size != 0) {
            // The buffer is narrowed to the valid region reported in bufferInfo before writing.
            encodedData.position(bufferInfo.offset)
            encodedData.limit(bufferInfo.offset + bufferInfo.size)

            muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
          }

          // Every dequeued buffer goes back to the codec, whether it was written or skipped.
          codec.releaseOutputBuffer(encoderStatus, false)

          if (bufferInfo.flags and BUFFER_FLAG_END_OF_STREAM != 0) {
            // Ends the drain loop on its next pass and reports completion through
            // audioEncoderDone.
            endOfStreamIsFlushed = true
            audioEncoderDone = true
          }
        } else if (encoderStatus == INFO_TRY_AGAIN_LATER) {
          // no output available yet
          if (encoderAskToStop) {
            // With no pending output, a stop request ends the drain loop.
            loop.isAlive = false
          }
        } else if (encoderStatus == INFO_OUTPUT_BUFFERS_CHANGED) {
          // not expected for an encoder
        } else if (encoderStatus == INFO_OUTPUT_FORMAT_CHANGED) {
          // should happen before receiving buffers, and should only happen once

          val newFormat = codec.native.outputFormat
          // Before this, trackIndex is -1.
          trackIndex = muxer.addTrack(newFormat)
        } else {
          Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus")
        }
      } else {
        // Wait until the muxer has started
        Thread.sleep(1)
      }
    }
  }

  // This is a blocking call for the caller thread.
  fun signalEndOfInputStream() {
    // Set under the decoder's lock so it is seen together with its sleep check.
    audioDecoderSleepLock.withLock {
      audioDecoderAskToStop = true
    }

    /**
     * Waits to decode all audio samples before sending the end of stream signal
     */
    decodeThread.destroy { it.join() }
    // Signals end of stream only if the decoder thread did not already send it and the encoder has
    // not flushed it.
    if (!endOfStreamIsFlushed && !endOfStreamIsSent) {
      try {
        codec.signalEndOfInputStream()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  companion object {
    /**
     * A zero timeout makes dequeueOutputBuffer return at once, so the drain loop polls.
     */
    private const val TIMEOUT_IN_MICROSECONDS = 0L

    @JvmField
    var DEFAULT_SAMPLE_RATE = 44100
    @JvmField
    var DEFAULT_CHANNEL_COUNT = 2

    @SuppressLint("InlinedApi")
    @JvmField
    var DEFAULT_CHANNEL_MASK = CHANNEL_OUT_STEREO
  }

  init {
    muxer.addEncoder(this)

    // Queued timestamps are measured from this value, so the first buffer starts at 0 µs.
    currentGlobalPresentationTimeNanoseconds = startAtNanosecond
  }
}
