package ly.img.android.pesdk.backend.model

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource

/** One video of the composition, trimmed to [trimStartInNano] .. [trimEndInNano] of its source. */
class CompositionPart(
    val videoSource: VideoSource,
    val trimStartInNano: Long = 0L,
    val trimEndInNano: Long = videoSource.durationInNano
) {
    /** The same file's audio. */
    val audioSource = AudioSource(videoSource.uri)
    var globalStartInNano = 0L
        internal set
    var globalEndInNano = 0L
        internal set
    var isLast = false
        internal set

    fun getInternalPresentationTimeInNano(globalPresentationTimeInNano: Long) =
        globalPresentationTimeInNano - globalStartInNano + trimStartInNano
}
