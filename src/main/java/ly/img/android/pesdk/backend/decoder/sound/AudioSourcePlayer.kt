package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.nio.ByteBuffer
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Plays the PCM of [pcmDataProcessor] from [VideoState.previewPlayTimeInNano] on, through an
 * AudioTrack that a thread feeds. [allowedLoading] lets reads wait for decoding, as they always
 * may here.
 */
class AudioSourcePlayer(
    override var stateHandler: StateHandler,
    private val pcmDataProcessor: IPCMAudioData,
    @Suppress("unused") private val allowedLoading: Boolean,
    paused: Boolean
) : StateHandlerBindable {
    private val videoState by stateHandlerResolve<VideoState>()
    private val trimSettings by stateHandlerResolve<TrimSettings>()

    private val audioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, CHUNK_SIZE * 2 * 4, AudioTrack.MODE_STREAM
    )
    private val feedThread = SingletonReference(destroyHandler = { it.terminateSync(false) }) {
        var index = PCMAudioData.nanoTimeToSampleIndex(videoState.previewPlayTimeInNano, SAMPLE_RATE)
        val samples = ShortArray(CHUNK_SIZE)
        val bytes = ByteBuffer.allocate(CHUNK_SIZE * 2).order(AudioSource.PCM_BYTE_ORDER)
        TerminableThread("AudioSourcePlayer") {
            samples.fill(0)
            index = pcmDataProcessor.readData(samples, index, SAMPLE_RATE, CHANNEL_COUNT)
            bytes.asShortBuffer().put(samples)
            audioTrack.write(bytes.array(), 0, bytes.capacity())
        }
    }

    val isPlaying get() = feedThread.exists()

    init {
        stateHandler.bind(this)
        stateHandler.bind(pcmDataProcessor)
        if (!paused) play()
    }

    /** Plays from the preview's position. */
    fun play() {
        feedThread.forceDestroy()
        audioTrack.play()
        feedThread.value.start()
    }

    fun pause() {
        feedThread.forceDestroy()
        audioTrack.pause()
    }

    fun stop() {
        pause()
        audioTrack.flush()
    }

    fun release() {
        stop()
        stateHandler.unbind(this)
        stateHandler.unbind(pcmDataProcessor)
        audioTrack.release()
        pcmDataProcessor.release()
    }

    /** A muted video plays silently. */
    @OnEvent("TrimSettings.MUTE_STATE")
    fun onMuteStateChanged() {
        audioTrack.setVolume(if (trimSettings.isMuted) 0f else 1f)
    }

    private companion object {
        const val SAMPLE_RATE = 44100
        const val CHANNEL_COUNT = 2
        const val CHUNK_SIZE = 2048
    }
}
