package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.nio.ByteBuffer

/** An MP4 MediaMuxer on the output's path that starts once every added encoder has its track. */
class NativeMediaMuxer(outputUri: Uri, orientationHint: Int = 0) {
  private val muxer = MediaMuxer(outputUri.path!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
    setOrientationHint(orientationHint)
  }
  private var encoderCount = 0
  private var trackCount = 0

  @Volatile
  var muxerStarted = false
    private set

  @Synchronized
  fun addEncoder(encoder: CodecEncoder) {
    encoderCount++
  }

  @Synchronized
  fun addTrack(format: MediaFormat): Int {
    val index = muxer.addTrack(format)
    if (++trackCount == encoderCount) {
      muxer.start()
      muxerStarted = true
    }
    return index
  }

  @Synchronized
  fun writeSampleData(trackIndex: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) =
    muxer.writeSampleData(trackIndex, buffer, info)

  @Synchronized
  fun stop() {
    if (muxerStarted) muxer.stop()
    muxer.release()
  }
}
