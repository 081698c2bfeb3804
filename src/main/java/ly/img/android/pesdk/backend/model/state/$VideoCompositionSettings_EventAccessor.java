package ly.img.android.pesdk.backend.model.state;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;

public class $VideoCompositionSettings_EventAccessor implements EventAccessorInterface {
	@Override
	public void dispatch(StateHandler stateHandler, Object target, String event) {
		switch (event) {
			case "LoadSettings.SOURCE":
				((VideoCompositionSettings) target).onSourceChanged();
				break;
		}
	}

	@Override
	public void initCall(StateHandler stateHandler, Object target) {
		((VideoCompositionSettings) target).onSourceChanged();
	}
}
