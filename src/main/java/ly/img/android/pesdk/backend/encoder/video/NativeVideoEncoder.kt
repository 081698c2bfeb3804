package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.kotlin_extension.get

/**
 * Fast trim: copies the source's encoded samples between the start and end time into the muxer,
 * without decoding, one extractor a track (the audio unless [muted]). Throws an
 * IllegalStateException where that can't give the asked video: another size or codec, or a
 * rotation that may not be kept as metadata.
 */
@Suppress("UNUSED_PARAMETER")
class NativeVideoEncoder(
  videoSource: VideoSource,
  outputUri: Uri,
  rotation: Int,
  width: Int,
  height: Int,
  fps: Int,
  bitRate: Int,
  mimeType: String,
  private val startTimeInNanoseconds: Long,
  private val endTimeInNanoseconds: Long,
  iFrameInterval: Int,
  allowFastTrim: Boolean,
  muted: Boolean,
  allowOrientationMatrixMetadata: Boolean
) : VideoEncoder() {
  override val fastTrimMode = true

  private class Track(val extractor: MediaExtractor, val format: MediaFormat) {
    var index = -1
    var done = false
  }

  private val muxer: NativeMediaMuxer
  private val tracks: List<Track>
  private val buffer: ByteBuffer
  private val bufferInfo = MediaCodec.BufferInfo()

  init {
    val info = videoSource.fetchFormatInfo() ?: throw IllegalStateException("The source has no video track")
    val size = if (info.rotation % 180 == 0) info.size else info.size.run { copy(width = height, height = width) }
    check(allowFastTrim && info.mimeType == mimeType && size.width == width && size.height == height) {
      "Fast trim can't give this codec or size"
    }
    check(rotation == 0 || allowOrientationMatrixMetadata) { "Fast trim can't rotate the frames" }
    val path = videoSource.uri.path!!
    tracks = (0 until MediaExtractor().run { setDataSource(path); trackCount.also { release() } }).mapNotNull { index ->
      val extractor = MediaExtractor().apply { setDataSource(path) }
      val format = extractor.getTrackFormat(index)
      val mime = format.getString(MediaFormat.KEY_MIME) ?: ""
      if (index == info.trackIndex || (mime.startsWith("audio/") && !muted)) {
        extractor.selectTrack(index)
        extractor.seekTo(startTimeInNanoseconds / 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        Track(extractor, format)
      } else {
        extractor.release()
        null
      }
    }
    buffer = ByteBuffer.allocate(tracks.maxOf { it.format[MediaFormat.KEY_MAX_INPUT_SIZE, DEFAULT_BUFFER_SIZE] })
    muxer = NativeMediaMuxer(outputUri, if (allowOrientationMatrixMetadata) rotation else 0)
    tracks.forEach { muxer.addEncoder(this) }
    tracks.forEach { it.index = muxer.addTrack(it.format) }
  }

  override fun copyRemainingFramesFromSource(): Long {
    val track = tracks.firstOrNull { !it.done } ?: return -1L
    val extractor = track.extractor
    val size = extractor.readSampleData(buffer.clear(), 0)
    val timeInNano = extractor.sampleTime * 1000
    if (size < 0 || timeInNano >= endTimeInNanoseconds) {
      track.done = true
      return copyRemainingFramesFromSource()
    }
    buffer.position(0).limit(size)
    bufferInfo.set(0, size, ((timeInNano - startTimeInNanoseconds) / 1000).coerceAtLeast(0), extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC)
    muxer.writeSampleData(track.index, buffer, bufferInfo)
    extractor.advance()
    return timeInNano
  }

  override fun finalizeVideo() {
    muxer.stop()
    tracks.forEach { it.extractor.release() }
  }

  private companion object {
    const val DEFAULT_BUFFER_SIZE = 1 shl 20
  }
}
