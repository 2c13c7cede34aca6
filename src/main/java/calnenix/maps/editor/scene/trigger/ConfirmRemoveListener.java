/*
 * Handles the OK click of the unit-on-hex constraint dialog. With a valid hex it writes the edits
 * back to the constraint and closes the dialog. Without one it shows a confirmation dialog whose
 * OK button is handed to ConfirmYesListener, which removes the constraint instead.
 */
package calnenix.maps.editor.scene.trigger;

import app.editor.triggers.ConstraintListScene;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import game.rule.UnitOnHexConstraint;
import app.input.ClickListener;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.scene.dialog.ConfirmationDialogScene;

class ConfirmRemoveListener implements ClickListener {
	/**
	 * These fields are package-visible so ConfirmYesListener can reach the edit dialog, the list
	 * scene and the constraint through this listener.
	 */
	final EditConstraintUnitOnHexDialogScene scene;
	final ConstraintListScene listScene;
	final UnitOnHexConstraint constraint;
	
	ConfirmRemoveListener(EditConstraintUnitOnHexDialogScene scene, ConstraintListScene listScene, UnitOnHexConstraint constraint) {
		this.scene = scene;
		this.listScene = listScene;
		this.constraint = constraint;
	}
	
	@Override
	public void onClick(PointerInputEvent inputEvent, Widget widget) {
		if(scene.coordinate.isValid()) {
			scene.applyChanges();
			scene.close();
		} else {
			// Without a valid hex the constraint can only be removed
			String title = UiFactory.getInstance2().getString(1848);
			String message = UiFactory.getInstance2().getString(1846);
			// The '#' placeholder in the message text is replaced with a second localized string
			// before the dialog is built.
			message = message.replace("#", UiFactory.getInstance2().getString(1806));
			ConfirmationDialogScene confirmationDialog = new ConfirmationDialogScene(title, message);
			confirmationDialog.okButton.setActionListener(new ConfirmYesListener(this, confirmationDialog));
			SceneManager.show(confirmationDialog);
		}
	}
}
