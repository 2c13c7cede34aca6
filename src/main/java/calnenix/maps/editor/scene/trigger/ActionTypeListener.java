package calnenix.maps.editor.scene.trigger;

import action.Action.ActionType;

/**
 * Told which action type was picked in a SelectActionTypeDialogScene.
 */
public interface ActionTypeListener {
	void onActionTypeSelected(ActionType actionType);
}
