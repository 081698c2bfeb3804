package ly.img.android.pesdk.backend.model.config

import ly.img.android.pesdk.backend.decoder.AudioSource

/** An audio track that can be laid over the composition. */
class AudioTrackAsset(val audioSource: AudioSource)
