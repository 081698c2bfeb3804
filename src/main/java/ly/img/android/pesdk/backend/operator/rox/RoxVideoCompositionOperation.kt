/*
 * Renders the current frame of a multi-part video composition into a framebuffer texture, both for
 * live preview and for frame-by-frame export. Two decoder-backed textures are kept: one shows the
 * active part and the other preloads the following part, and the two swap roles when playback
 * reaches that part. In preview the frame time comes from the video state's play time, while in
 * export it advances one frame at the export rate on each next-frame request. Editor events reset
 * the export counters, reload sources or drive an audio player that is created lazily and
 * destroyed when the editor finishes or the composition empties. A fair lock keeps source clearing
 * from running in the middle of a frame render.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Color
import android.graphics.Matrix
import android.opengl.GLES20
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.activity.stateHandlerResolve
import ly.img.android.pesdk.utils.roundToNextStep
import ly.img.android.pesdk.utils.SingletonReference

open class RoxVideoCompositionOperation : RoxGlOperation() {

    /**
     * Decoder texture that remembers which composition part it shows. The part is reported only
     * while the texture's video source still equals that part's source, so a source replaced
     * through another path reads back as null.
     */
    inner class VideoPartTexture : GlVideoTexture() {
        /**
         * Assigning a non-null part also points the decoder at that part's video source. Assigning
         * null only forgets the part and leaves the decoder source as it is.
         */
        var source: CompositionPart? = null
            get() = field?.takeIf { it.videoSource == this.videoSource }
            set(value) {
                field = value
                if (value != null) {
                    setSource(value.videoSource)
                }
            }

        init {
            // Passes GL_LINEAR so the texture is sampled with linear filtering.
            setBehave(GLES20.GL_LINEAR)
        }

        override fun clearLoadState() {
            super.clearLoadState()
            // Forgetting the part here means a later assignment of the same part is seen as a
            // change and reloads the source.
            source = null
        }
    }

    override val estimatedMemoryConsumptionFactor: Float = 1F

    private val loadState: LoadState by stateHandlerResolve<LoadState>()
    private val videoState: VideoState by stateHandlerResolve<VideoState>()
    private val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()
    private val editorShowState: EditorShowState by stateHandlerResolve<EditorShowState>()
    private val editorSaveState: EditorSaveState by stateHandlerResolve<EditorSaveState>()
    private val videoComposition: VideoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()
    private val editorSaveSettings: SaveSettings by stateHandlerResolve<SaveSettings>()

    /**
     * Only created through create() in updateAudioState; forceDestroy runs release() through the
     * destroy handler. The player starts paused with loading allowed.
     */
    private val audioSourcePlayer = SingletonReference(
        destroyHandler = { it.release() },
        constructSource = {
            AudioSourcePlayer(
                stateHandler = stateHandler,
                pcmDataProcessor = AudioCompositionPCMData(stateHandler),
                allowedLoading = true,
                paused = true
            )
        }
    )

    private val resultTexture by SetupInit { GlFrameBufferTexture() }
    /**
     * Two slots that swap roles between the active part and the preloaded next part.
     */
    private val videoTextureBuffer by SetupInit { arrayOf(VideoPartTexture(), VideoPartTexture()) }
    private var currentTextureIndex = 0
        set(value) {
            // Masking keeps the index in 0..1, so for example 1 + 1 = 2 becomes 0. It becomes -1
            // whenever the video list is empty; doOperation returns before reading a slot in that
            // case.
            field = if (videos.isEmpty()) -1 else value and 1
        }

    private var currentTexture: VideoPartTexture
        get() = videoTextureBuffer[currentTextureIndex]
        set(value) {
            videoTextureBuffer[currentTextureIndex] = value
        }

    /**
     * The other slot from currentTexture: index 0 gives 1 and index 1 gives 0.
     */
    private var nextTexture: VideoPartTexture
        get() = videoTextureBuffer[(currentTextureIndex + 1) and 1]
        set(value) {
            videoTextureBuffer[(currentTextureIndex + 1) and 1] = value
        }

    /**
     * Parts chosen on the previous render, compared against the new lookup to detect part changes.
     */
    private var currentVideo: CompositionPart? = null
    private var nextVideo: CompositionPart? = null
    private var oldPresentationTimeInNano: Long = 0L
    /**
     * Export position on the composition timeline, measured from the trim start.
     */
    private var nextExportPresentationTimeInNanoseconds: Long = 0
    private var compositionLoaded = false

    /**
     * Count of frames handed out for export; each next-frame request turns it into the next export
     * time.
     */
    private var exportedFrames = 0

    /**
     * When true, the next export render reassigns the current part even if it has not changed,
     * forcing the decoder source to reload.
     */
    var exportNeedSourceReload = true

    private val videos
        get() = videoComposition.videos

    private val inExportMode
        get() = editorSaveState.isInExportMode

    /**
     * Set the first time the current texture reports a loaded video, so the ready notifications
     * fire once per source.
     */
    private var firstVideoFrameIsAvailable = false

    /**
     * Fair lock shared by sourceChanged and doOperation.
     */
    private val changeSourceLock = ReentrantLock(true)

    override fun glSetup(): Boolean {

        val glSetup = super.glSetup()

        // Resumes the export counters from the last result frame time, converting it to a frame
        // index at the export rate.
        nextExportPresentationTimeInNanoseconds = videoState.resultFramePresentationTimeInNano
        exportedFrames = VideoSource
            .durationInNanoToFrame(nextExportPresentationTimeInNanoseconds, exportFrameRate)
        videoState.hasNextFrame = true

        updateAudioState(true)
        return glSetup
    }

    override fun onOperatorReleased() {
        // Nothing to release while setup is still pending. Otherwise each release step runs in its
        // own try block so one failure does not skip the rest.
        if (needSetup) {
            return
        }

        try {
            audioSourcePlayer.forceDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            currentTexture.decoderRelease()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            nextTexture.decoderRelease()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRelease() {
        super.onRelease()

        // Same guard as onOperatorReleased; here the textures drop their GL context instead of
        // only their decoders.
        if (needSetup) {
            return
        }

        try {
            audioSourcePlayer.forceDestroy()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            currentTexture.releaseGlContext()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            nextTexture.releaseGlContext()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A rebuilt context needs the export source assigned again on the next export frame.
        exportNeedSourceReload = true
    }

    private val minStartTimeInNano
        get() = if (videoState.selectedPart == null) trimSettings.startTimeInNanoseconds else 0L

    private val internalPresentationTimeInNano: Long
        get() = if (inExportMode) {
            // Adds the trim start to turn export time into composition time, e.g. 0.5 s exported
            // after a 1 s trim start gives 1.5 s.
            nextExportPresentationTimeInNanoseconds + trimSettings.startTimeInNanoseconds
        } else {
            videoState.previewPlayTimeInNano
        }

    private val exportFrameRate: Double
        get() {
            // Non-video save settings give 1 fps. TAKE_SOURCE_FPS means using the source frame
            // rate, or 60 when the source has no readable rate.
            val settings = editorSaveSettings as? VideoEditorSaveSettings ?: return 1.0
            return (if (settings.exportFrameRate != VideoEditorSaveSettings.TAKE_SOURCE_FPS) {
                settings.exportFrameRate
            } else {
                loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0
            }).toDouble()
        }

    private fun setActiveTexture(videoSource: CompositionPart) {
        // If the preloaded slot already holds the part, flipping the index makes it current
        // without a new load. Otherwise the part is loaded into the current slot.
        if (currentTexture.source != videoSource && nextTexture.source == videoSource) {
            currentTextureIndex += 1
        }

        if (currentTexture.source != videoSource) {
            currentTexture.source = videoSource
        }
    }

    @AnyThread
    @OnEvent("LoadSettings.SOURCE")
    fun sourceChanged() = changeSourceLock.withLock {
        currentTexture.clearLoadState()
        nextTexture.clearLoadState()
        firstVideoFrameIsAvailable = false
    }

    private fun checkIfSourceIsValid() {
        (currentTexture.source ?: return).also {
            // Reports a broken video only when a part is assigned and its decoder marked the video
            // unsupported.
            if (currentTexture.videoUnsupported) {
                videoState.notifyVideoIsBroken(it)
            }
        }
    }

    override fun doOperation(requested: Requested): GlTexture? {
        // Without parts there is no output, and marking the composition unloaded turns the export
        // and resume callbacks into no-ops.
        if (videos.isEmpty()) {
            compositionLoaded = false
            return null
        }

        changeSourceLock.withLock {
            // check for firstFrameAvailability
            if (!firstVideoFrameIsAvailable) {
                if (currentTexture.videoIsLoaded) {
                    firstVideoFrameIsAvailable = true
                    videoState.notifyVideoIsReadyToPlay()
                    loadState.notifySourcePreloaded()
                }
            }

            // -----------------------------------------------------------------------------------------
            if (requested.isPreviewMode) {
                compositionLoaded = true

                val selectedVideo = videoState.selectedPart

                // Rounds the play time to a multiple of 1000 ns before any lookup.
                val internalPresentationTimeInNano =
                    roundToNextStep(internalPresentationTimeInNano, 1000L)

                // A selected part overrides the time lookup; if no part covers the time, nothing
                // is rendered.
                val currentVideo = selectedVideo ?: videoComposition.getPart(
                    positionInNano = internalPresentationTimeInNano,
                    ignoreIsHidden = true,
                    videoIsInSeekMode = videoState.inSeekMode
                ) ?: return null

                // The part one position after the current one, or the current part itself when
                // there is none, in which case no preload happens.
                val nextVideo = selectedVideo ?: videoComposition.getPart(
                    positionInNano = internalPresentationTimeInNano,
                    offset = 1,
                    ignoreIsHidden = true,
                    videoIsInSeekMode = videoState.inSeekMode
                ) ?: currentVideo

                oldPresentationTimeInNano = internalPresentationTimeInNano

                // Process video active slot [currentTexture]
                if (currentVideo != this.currentVideo) {
                    setActiveTexture(currentVideo)
                    this.currentVideo = currentVideo
                }

                // Process video inactive slot [nextTexture]
                if (currentVideo != nextVideo && nextVideo != this.nextVideo) {
                    if (nextTexture.source != nextVideo) {
                        nextTexture.source = nextVideo
                    }

                    // Requests the part's starting frame ahead of time so switching to it does not
                    // wait on a fresh decode.
                    nextTexture.requestNextFrame(
                        positionInNanoseconds = nextVideo.trimStartInNano
                            .butMin(nextVideo.getInternalPresentationTimeInNano(minStartTimeInNano)),
                        differentThread = false
                    )
                    this.nextVideo = nextVideo
                }

                val videoPresentationTimeInNanoseconds =
                    currentVideo.getInternalPresentationTimeInNano(internalPresentationTimeInNano)

                // The reported frame time is measured from the timeline start and snapped to the
                // export frame grid.
                videoState.resultFramePresentationTimeInNano = VideoSource.durationSnapToFrame(
                    durationInNano = internalPresentationTimeInNano - minStartTimeInNano,
                    fps = exportFrameRate,
                )

                currentTexture.requestNextFrame(
                    positionInNanoseconds = videoPresentationTimeInNanoseconds,
                    differentThread = false
                )
                checkIfSourceIsValid()
            } else {
                // Export mode. Get current part.
                val currentVideo = videoComposition.getPart(
                    positionInNano = internalPresentationTimeInNano,
                    ignoreIsHidden = false
                )

                if (currentVideo != null) {
                    compositionLoaded = true
                    if (currentVideo != this.currentVideo || exportNeedSourceReload) {
                        exportNeedSourceReload = false
                        currentTexture.source = currentVideo
                        this.currentVideo = currentVideo
                    }
                    val newTimeInNano = currentVideo.getInternalPresentationTimeInNano(internalPresentationTimeInNano)

                    // Export keeps going while the decoder delivers the frame at 1 ns before the
                    // wanted time, or while more parts follow the current one.
                    videoState.hasNextFrame = currentTexture.waitForNextFame(newTimeInNano - 1)
                        || !currentVideo.isLast
                    videoState.resultFramePresentationTimeInNano =
                        nextExportPresentationTimeInNanoseconds

                } else {
                    // No part at this time means the export has passed the end of the composition.
                    videoState.hasNextFrame = false
                }
            }
            // -----------------------------------------------------------------------------------------
            resultTexture.changeSize(requested.width, requested.height)

            if (requested.isPreviewMode && !currentTexture.videoIsLoaded) {
                // clear the result while no video frame is loaded
                try {
                    resultTexture.startRecord(true, 0)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    resultTexture.stopRecord()
                }
            } else {
                val chunk = MultiRect.obtain(requested.region)
                val transformation = Transformation.obtain()

                // A 90 or 270 degree rotation swaps the texture's width and height for all the
                // fitting below.
                val sourceRotated = currentTexture.rotation % 180 != 0

                // fit image
                val texturePositionInScreen = MultiRect.generateCenteredRect(
                    MultiRect.obtain(),
                    loadState.sourceSize.width.toDouble(),
                    loadState.sourceSize.height.toDouble(),
                    (if (sourceRotated) currentTexture.height else currentTexture.width).toDouble(),
                    (if (sourceRotated) currentTexture.width else currentTexture.height).toDouble(),
                    false
                )

                val textureWidth = if (sourceRotated)
                    currentTexture.height.toFloat()
                else
                    currentTexture.width.toFloat()

                val textureHeight = if (sourceRotated)
                    currentTexture.width.toFloat()
                else
                    currentTexture.height.toFloat()

                // Scale from texture pixels to this rectangle, used to turn the crop insets into
                // rectangle units, e.g. a scale of 2 with cropLeft 10 moves the left edge by 20.
                val scaleX: Float = texturePositionInScreen.width / textureWidth
                val scaleY: Float = texturePositionInScreen.height / textureHeight
                texturePositionInScreen.apply {
                    top += scaleY * currentTexture.cropTop
                    left += scaleX * currentTexture.cropLeft
                    right -= scaleX * currentTexture.cropRight
                    bottom -= scaleY * currentTexture.cropBottom
                }

                // Maps the editor's image rectangle onto the cropped texture area; the same
                // mapping then moves the requested region into texture space.
                transformation.setRectToRect(
                    editorShowState.imageRectF,
                    texturePositionInScreen,
                    Matrix.ScaleToFit.CENTER
                )

                // The pooled rectangles and transformation are recycled once used.
                texturePositionInScreen.recycle()

                transformation.mapRect(chunk)
                transformation.recycle()
                // Copies the mapped region from the active texture, painting black where needed.
                resultTexture.copyChunkOf(
                    other = currentTexture,
                    ownRectangle = chunk,
                    paintColor = Color.BLACK
                )

                chunk.recycle()
            }
            // Marks the operation dirty so the pipeline renders again and the decoder keeps
            // advancing.
            flagAsDirty()

            // Sizes of 1 pixel or less in either direction yield no texture.
            return resultTexture.takeIf {
                it.width > 1 && it.height > 1
            }
        }
    }

    /**
     * Creates the player only on an explicit create request while rendering interactively, not
     * exporting, not finishing and with parts present. It destroys the player when the editor
     * finishes or the list is empty.
     */
    private fun updateAudioState(doCreate: Boolean = false) {
        val finishNow = editorShowState.isFinishingNow
        val isEmpty = videos.isEmpty()
        when {
            doCreate && !isHeadlessRendered && !inExportMode && !finishNow && !isEmpty
            -> audioSourcePlayer.create()

            finishNow || isEmpty
            -> audioSourcePlayer.forceDestroy()
        }

        // Under the player's read lock, plays only while playing without seeking or exporting,
        // pauses while seeking and stops in every other case.
        audioSourcePlayer.readLock.withLock {
            audioSourcePlayer.ifExists?.let { player ->
                if (videoState.isPlaying && !videoState.inSeekMode && !inExportMode) {
                    if (!player.isPlaying) {
                        player.play()
                    }
                } else if (videoState.inSeekMode) {
                    player.pause()
                } else {
                    player.stop()
                }
            }
        }
    }

    @OnEvent(
        value = [
            "VideoState.SEEK_START",
            "VideoState.SEEK_STOP",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP",
            "EditorSaveState.EXPORT_START",
            "EditorSaveState.EXPORT_DONE"
        ],
        doInitCall = false
    )
    /**
     * Fires only on the listed events, not at registration, and re-applies the play, pause or stop
     * rule.
     */
    fun onAudioStateShouldChange() {
        updateAudioState()
    }

    /**
     * Callback which called when export of video is started.
     */
    @OnEvent("EditorSaveState.EXPORT_START", doInitCall = false)
    fun onVideoExportStarts() {
        // Ignored until a composition frame has been rendered. Otherwise export restarts at frame
        // 0 with a forced source reload.
        if (!compositionLoaded) return
        exportedFrames = 0
        nextExportPresentationTimeInNanoseconds = 0L
        exportNeedSourceReload = true
        flagAsDirty()
    }

    /**
     * Callback which is called when video export complete.
     */
    @WorkerThread
    @OnEvent("EditorSaveState.EXPORT_DONE", doInitCall = false, triggerDelay = 1000)
    fun onVideoExportDone() {
        // After export, restores the preview to a playable state at time 0 unless the editor is
        // closing.
        if (!compositionLoaded || editorShowState.isFinishingNow) return
        exportNeedSourceReload = false
        videoState.hasNextFrame = true
        videoState.resultFramePresentationTimeInNano = 0L
        flagAsDirty()
    }

    /**
     * Called from editor who has return from a pause and is running now.
     */
    @WorkerThread
    @OnEvent("EditorShowState.RESUME", doInitCall = false)
    fun onResumeEditor() {
        if (!compositionLoaded || inExportMode) return
        // reassign the source to reload it
        currentTexture.source = currentTexture.source

        updateAudioState()
    }

    /**
     * Called from export process when it request a next frame.
     */
    @OnEvent("VideoState.REQUEST_NEXT_FRAME", doInitCall = false)
    fun onVideoExportRequestNextFrame() {
        if (!compositionLoaded) return

        // Post-increment: the first request uses frame 0 and leaves the counter at 1, so each call
        // yields the start time of the next frame.
        nextExportPresentationTimeInNanoseconds = VideoSource.framesDurationInNano(
            exportedFrames++,
            exportFrameRate
        )
        flagAsDirty()
    }

    /**
     * Called from editor when done changing the composition
     */
    @OnEvent("VideoCompositionSettings.VIDEO_LIST_CHANGED", doInitCall = false)
    @WorkerThread
    fun onVideoReorder() {
        // Audio is updated even before anything has rendered; a loaded composition then seeks back
        // to the start.
        updateAudioState(true)
        if (!compositionLoaded || inExportMode) return
        videoState.seekTimeInNano = 0L
    }
}
