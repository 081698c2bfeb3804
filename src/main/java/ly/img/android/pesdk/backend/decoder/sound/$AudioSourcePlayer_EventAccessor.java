package ly.img.android.pesdk.backend.decoder.sound;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class $AudioSourcePlayer_EventAccessor implements EventAccessorInterface {
	@Override
	public void dispatch(StateHandler stateHandler, Object target, String event) {
		switch (event) {
			case "TrimSettings.MUTE_STATE":
				((AudioSourcePlayer) target).onMuteStateChanged();
				break;
		}
	}

	@Override
	public void initCall(StateHandler stateHandler, Object target) {
		((AudioSourcePlayer) target).onMuteStateChanged();
	}
}
