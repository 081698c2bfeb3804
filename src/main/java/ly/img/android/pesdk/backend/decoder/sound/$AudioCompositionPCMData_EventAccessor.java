package ly.img.android.pesdk.backend.decoder.sound;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class $AudioCompositionPCMData_EventAccessor implements EventAccessorInterface {
	@Override
	public void dispatch(StateHandler stateHandler, Object target, String event) {
		switch (event) {
			case "VideoCompositionSettings.VIDEO_REMOVED":
				((AudioCompositionPCMData) target).clearUnusedPcmCache();
				break;
		}
	}

	@Override
	public void initCall(StateHandler stateHandler, Object target) {
		((AudioCompositionPCMData) target).clearUnusedPcmCache();
	}
}
