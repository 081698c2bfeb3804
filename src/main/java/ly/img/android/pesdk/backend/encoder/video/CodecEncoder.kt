package ly.img.android.pesdk.backend.encoder.video

/** One stream that a [NativeMediaMuxer] waits for before it starts. */
interface CodecEncoder
