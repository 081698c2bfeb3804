/*
 * Exports the edited video by picking an output size, frame rate and bit rate from the editor
 * state, then building either an encoder that copies frames straight from a single source clip or
 * a composition encoder that is fed GL-rendered frames. startExport must run first, because it
 * assigns videoEncoder. After that, processChunk is called repeatedly and either copies source
 * frames in fast-trim mode or requests one rendered tile per frame. Progress is polled on the main
 * thread while progressUpdateEnabled is true, and finishingExport finalizes the file. An
 * IllegalStateException during setup or fast-trim copying turns fast trim off and restarts the
 * export on the composition path.
 */
package ly.img.android.pesdk.backend.operator.rox.saver

import androidx.annotation.Keep
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.encoder.video.NativeCompositionVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.NativeVideoEncoder
import ly.img.android.pesdk.backend.encoder.video.VideoEncoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.utils.ThreadUtils
import kotlin.math.roundToInt

@Keep
class RoxSaverVideo : AbstractRoxSaver {

    private val loadState by stateHandlerResolve<LoadState>()
    private val showState by stateHandlerResolve<EditorShowState>()
    private val saveState by stateHandlerResolve<EditorSaveState>()
    private val videoState by stateHandlerResolve<VideoState>()
    private val trimSettings by stateHandlerResolve<TrimSettings>()
    private val loadSettings by stateHandlerResolve<LoadSettings>()
    private val progressState by stateHandlerResolve<ProgressState>()
    private val transformSettings by stateHandlerResolve<TransformSettings>()
    private val videoSaveSettings by stateHandlerResolve<VideoEditorSaveSettings>()
    private val videoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()

    /**
     * Assigned only by startExport, so startChunkBench, processChunk, interruptChunkBench and
     * finishingExport throw if they run before it.
     */
    private lateinit var videoEncoder: VideoEncoder
    private var exportWidth = 0
    private var exportHeight = 0
    private var exportFPS = 0
    private var previewTexture: GlTexture? = null
    /**
     * Cleared after an IllegalStateException, so the restarted startExport chooses the composition
     * encoder.
     */
    private var allowFastTrim = true

    @Keep
    constructor(saveOperation: RoxSaveOperation) : super(saveOperation)

    public override fun onGlContextCreated() {
        super.onGlContextCreated()
        // The guard skips the notification when the GL context appears before startExport; only a
        // composition encoder is told of the switch.
        if (this::videoEncoder.isInitialized) {
            (videoEncoder as? NativeCompositionVideoEncoder)?.onGlContextSwitch()
        }
    }

    fun onGlContextDestroyed() {
        // Turning polling off before notifying means a second call does nothing, so finish
        // notification and finalizing happen once per enabled period.
        if (progressUpdateEnabled) {
            progressUpdateEnabled = false
            progressState.notifyExportFinish()
            finishingExport()
        }
    }

    var progressDuration = 0L
    var progressTime = 0L
    @Volatile
    var progressUpdateEnabled = false
        set(value) {
            // Only a false-to-true change starts the polling loop, so setting true while already
            // true never starts a second loop; setting false ends the loop at its next tick.
            if (value && !field) {
                field = true
                doUpdateProgress()
            } else {
                field = value
            }
        }

    @Keep
    fun startExport() {
        // Size priority: the fixed crop size of the aspect config, else the crop region when
        // exportSize is zero, else exportSize.
        if (transformSettings.aspectConfig.isHasFixedSize) {
            exportWidth = transformSettings.aspectConfig.cropWidth
            exportHeight = transformSettings.aspectConfig.cropHeight
        } else if (videoSaveSettings.exportSize.isZero) {
            showState.obtainCropRegion().also { crop ->
                exportWidth = crop.width.roundToInt()
                exportHeight = crop.height.roundToInt()

                crop.recycle()
            }
        } else {
            exportWidth = videoSaveSettings.exportSize.width
            exportHeight = videoSaveSettings.exportSize.height
        }

        val exportSizeLimit: ImageSize = videoSaveSettings.exportSizeLimit
        // When a limit is set, the size is recomputed from the crop region, replacing the value
        // chosen above. limit.width bounds the longer side and limit.height the shorter. Example:
        // crop 1920x1080 with limit 1280x720 gives width 1280 and height 1280/1.777… = 720. A
        // 1080x1920 crop gives height 1280 and width 720.
        if (exportSizeLimit.width > 1) {
            showState.obtainCropRegion().also { crop ->
                val cropRatio = crop.width / crop.height
                if (crop.width > crop.height) {
                    exportWidth = crop.width.roundToInt().butMax(exportSizeLimit.width)
                    exportHeight = (exportWidth / cropRatio).roundToInt()
                    if (exportHeight > exportSizeLimit.height) {
                        exportHeight = exportSizeLimit.height
                        exportWidth = (exportHeight * cropRatio).roundToInt()
                    }
                } else {
                    exportHeight = crop.height.roundToInt().butMax(exportSizeLimit.width)
                    exportWidth = (exportHeight * cropRatio).roundToInt()
                    if (exportWidth > exportSizeLimit.height) {
                        exportWidth = exportSizeLimit.height
                        exportHeight = (exportWidth / cropRatio).roundToInt()
                    }
                }
                crop.recycle()
            }
        }

        // TAKE_SOURCE_FPS means the source frame rate is used, falling back to 60.
        val exportFrameRate =
            if (videoSaveSettings.exportFrameRate != VideoEditorSaveSettings.TAKE_SOURCE_FPS) videoSaveSettings.exportFrameRate
            else loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0
        // Truncates, so 29.97 fps becomes 29.
        exportFPS = exportFrameRate.toInt()

        try {
            val videoParts = videoCompositionSettings.videos
            val result = saveState.outputUri ?: throw RuntimeException("SaveState outputUri must be set")
            val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds
            // End falls back from a positive trim end, to a positive video duration, to the last
            // part's global end; last() throws if there are no parts.
            val endTimeInNanoseconds =
                trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                    ?: videoState.durationInNano.takeIf { it > 0 }
                    ?: videoParts.last().globalEndInNano
            // Bit rate priority: bitsPerPixel·w·h·fps, then a positive fixed bitRate, then the
            // first source's bits per pixel per frame scaled to the export, then 0.08 bits per
            // pixel per frame. Example: a 10,000,000 bps 1920x1080@30 source exported at
            // 1280x720@30 gives 4,444,444. The final fallback at 1280x720@30 gives 2,211,840.
            val bitRateNew = videoSaveSettings.bitsPerPixel?.let { it * exportWidth * exportHeight * exportFPS }?.roundToInt()
                ?: videoSaveSettings.bitRate.takeIf { it > 0 }
                ?: (videoParts.firstOrNull()?.videoSource?.let { source ->
                    val originalBitrate = source.fetchBitrate()
                    val originalFormat = source.fetchFormatInfo()
                    if (originalBitrate > 0 && originalFormat != null) {
                        (originalBitrate / originalFormat.size.pixelCount / originalFormat.frameRate * exportWidth * exportHeight * exportFPS).roundToInt()
                    } else -1
                })?.takeIf { it > 0 }
                ?: (.08f * exportWidth * exportHeight * exportFPS).roundToInt()

            val mimeType: String = saveState.determineExportFormat().mimeType
            val iFrameInterval = videoSaveSettings.iFrameIntervalInSeconds
            val fixedResolution = loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY
            // This local shadows the field. Fast trim needs the instance flag, the setting, no
            // editing operations and a source that is not of the EMPTY type.
            val allowFastTrim = this.allowFastTrim && videoSaveSettings.allowFastTrim && !saveState.hasOperations(videoSaveSettings.allowFastTrim) && !fixedResolution
            // A single part in fast-trim mode is encoded from its own source, with the global trim
            // clamped to that part's trim window.
            videoEncoder = if (videoParts.size == 1 && allowFastTrim) {
                NativeVideoEncoder(
                    videoParts[0].videoSource,
                    result,
                    loadState.videoSource?.fetchFormatInfo()?.rotation ?: 0,
                    exportWidth,
                    exportHeight,
                    exportFPS,
                    bitRateNew,
                    mimeType,
                    startTimeInNanoseconds = maxOf(startTimeInNanoseconds, videoParts[0].trimStartInNano),
                    endTimeInNanoseconds = minOf(endTimeInNanoseconds, videoParts[0].trimEndInNano),
                    iFrameInterval = iFrameInterval,
                    allowFastTrim = allowFastTrim,
                    muted = trimSettings.isMuted,
                    allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
                )
            } else {
                // Otherwise the composition encoder receives each frame that processChunk renders.
                NativeCompositionVideoEncoder(
                    stateHandler,
                    result,
                    exportWidth,
                    exportHeight,
                    exportFPS,
                    bitRateNew,
                    mimeType,
                    startTimeInNanoseconds = startTimeInNanoseconds,
                    endTimeInNanoseconds = endTimeInNanoseconds,
                    iFrameInterval = iFrameInterval,
                    muted = trimSettings.isMuted,
                    allowOrientationMatrixMetadata = videoSaveSettings.allowOrientationMatrixMetadata
                )
            }
        } catch (e: IllegalStateException) {
            // This refers to the field, because the local is out of scope here. One retry runs
            // with fast trim off, and a failure after that is rethrown.
            if (allowFastTrim) {
                allowFastTrim = false
                startExport()
            } else {
                throw e
            }
        }

        // It also runs after a recursive startExport returns; the setter ignores a second true.
        progressUpdateEnabled = true
    }

    @Keep
    fun startChunkBench() {
        // In fast-trim mode the encoder takes no rendered frames, so enable and disable are
        // skipped.
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.enable()
        }
    }

    private fun doUpdateProgress() {
        // Reposts itself to the main thread after every run until the flag turns false.
        if (progressUpdateEnabled) ThreadUtils.postToMainThread {
            val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds
            val endTimeInNanoseconds =
                trimSettings.endTimeInNanoseconds.takeIf { it > 0 }
                    ?: videoState.durationInNano
            // butMin(1) keeps the divisor nonzero when start and end coincide.
            progressDuration = (endTimeInNanoseconds - startTimeInNanoseconds).butMin(1)

            val progress = (progressTime - startTimeInNanoseconds) / progressDuration.toFloat()
            progressState.setExportProgress(0, progressDuration, progressTime)

            // A changed value restarts the stall timer, and an unchanged value for over 5000 ms
            // stops polling.
            if (lastUpdatedProgress != progress) {
                lastUpdatedProgress = progress
                lastUpdateChangeTime = System.currentTimeMillis()
            } else if (System.currentTimeMillis() - lastUpdateChangeTime > 5000L) {
                progressUpdateEnabled = false
                // there was no progress for 5 seconds that would indicate a broken exporter
                progressState.notifyExportFinish()
            }
            // After polling was disabled above, this call returns at once because of the check at
            // the top.
            doUpdateProgress()
        }
    }

    var lastUpdateChangeTime = 0L
    // NaN, so the first poll counts as a change.
    var lastUpdatedProgress = Float.NaN

    @Keep
    override fun processChunk(iterationStep: Int): ProcessResult {
        val startTimeInNanoseconds = trimSettings.startTimeInNanoseconds

        if (videoEncoder.fastTrimMode) {
            try {
                while (true) {
                    // copyRemainingFramesFromSource returns a negative value once copying is
                    // finished, which ends the loop.
                    progressTime = videoEncoder.copyRemainingFramesFromSource().takeIf { it >= 0 }?.minus(startTimeInNanoseconds)
                        ?: break
                }
            } catch (e: IllegalStateException) {
                // Falls back to the composition encoder and returns PROCESSING, so the next call
                // renders frames instead.
                allowFastTrim = false
                startExport()
                return ProcessResult.PROCESSING
            }
            return ProcessResult.DONE
        }

        if (videoState.hasNextFrame) {
            showState.obtainCropRegion().also { crop ->
                previewTexture = requestTile(crop) ?: run {
                    crop.recycle()
                    return ProcessResult.INIT_PHASE
                }
                crop.recycle()
            }

            // The result frame's presentation time drives progress, then the frame is encoded and
            // the next one requested.
            progressTime = videoState.resultFramePresentationTimeInNano
            videoEncoder.addFrame(previewTexture!!)
            videoState.wantNextFrame()
            return ProcessResult.PROCESSING
        }
        // With no frames left, polling stops before reporting DONE.
        progressUpdateEnabled = false

        return ProcessResult.DONE
    }

    @Keep
    fun interruptChunkBench() {
        if (!videoEncoder.fastTrimMode) {
            videoEncoder.disable()
        }
        // Hands the last rendered texture back to updatePreviewTexture and drops the reference.
        previewTexture?.let { updatePreviewTexture(it) }
        previewTexture = null
    }

    @Keep
    fun finishingExport() {
        // Also reached from onGlContextDestroyed when polling was still active.
        videoEncoder.finalizeVideo()
    }
}
