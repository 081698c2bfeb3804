/*
 * Routes state events by name to RoxVideoCompositionOperation's handlers. Unlisted names, such as
 * VideoCompositionSettings.VIDEO_REMOVED, do nothing. Playback, seek and export changes all end in
 * onAudioStateShouldChange.
 */
package ly.img.android.pesdk.backend.operator.rox;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class $RoxVideoCompositionOperation_EventAccessor implements EventAccessorInterface {
	@Override
	public void dispatch(StateHandler stateHandler, Object target, String event) {
		RoxVideoCompositionOperation operation = (RoxVideoCompositionOperation) target;
		switch (event) {
			case "LoadSettings.SOURCE":
				operation.sourceChanged();
				break;
			case "VideoState.SEEK_START":
			case "VideoState.SEEK_STOP":
			case "VideoState.VIDEO_START":
			case "VideoState.VIDEO_STOP":
				operation.onAudioStateShouldChange();
				break;
			case "EditorSaveState.EXPORT_START":
				// The audio state is adjusted before the export-start handler runs.
				operation.onAudioStateShouldChange();
				operation.onVideoExportStarts();
				break;
			case "EditorSaveState.EXPORT_DONE":
				operation.onAudioStateShouldChange();
				// The audio change runs at once, while onVideoExportDone is deferred through
				// runDelayed by 1000.
				stateHandler.runDelayed(1000, operation::onVideoExportDone);
				break;
			case "EditorShowState.RESUME":
				operation.onResumeEditor();
				break;
			case "VideoState.REQUEST_NEXT_FRAME":
				operation.onVideoExportRequestNextFrame();
				break;
			case "VideoCompositionSettings.VIDEO_LIST_CHANGED":
				operation.onVideoReorder();
				break;
		}
	}

	/**
	 * Binding runs the same handler as a source change, so a newly bound operation starts from the
	 * current source.
	 */
	@Override
	public void initCall(StateHandler stateHandler, Object target) {
		((RoxVideoCompositionOperation) target).sourceChanged();
	}
}
