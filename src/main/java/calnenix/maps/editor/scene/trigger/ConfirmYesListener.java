/*
 * Runs when the removal prompt is accepted: it drops the constraint from the list scene, if there
 * is one, then closes the prompt and the edit dialog beneath it.
 */
package calnenix.maps.editor.scene.trigger;

import app.pointer.PointerInputEvent;
import app.input.ClickListener;
import ui.widget.Widget;
import calnenix.scene.dialog.ConfirmationDialogScene;

class ConfirmYesListener implements ClickListener {
	final ConfirmRemoveListener removeListener;
	final ConfirmationDialogScene dialog;

	ConfirmYesListener(ConfirmRemoveListener removeListener, ConfirmationDialogScene dialog) {
		this.removeListener = removeListener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(PointerInputEvent inputEvent, Widget widget) {
		// listScene is null when the edit dialog came from its two-argument constructor, so there
		// is then no list to update.
		if(removeListener.listScene != null) {
			removeListener.listScene.removeConstraint(removeListener.constraint);
		}
		dialog.close();
		removeListener.scene.close();
	}
}
