/*
 * Edits which hex a CapturingBaseConstraint refers to. The link button opens a
 * SelectMapCoordinateScene with this dialog as its Listener. The picker answers through accept,
 * which stores the hex and rewrites the description, or through onRejected, which asks for
 * confirmation and then drops the constraint and closes. syncFromModel seeds the dialog through
 * the same accept path, and isValid gates on the chosen hex.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.battle.HexPosition;
import app.editor.triggers.ConstraintListScene;
import app.editor.triggers.Listener;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import app.input.ClickListener;
import game.rule.CapturingBaseConstraint;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class EditConstraintCapturingBaseDialogScene extends EditActionOrConstraintDialogScene implements Listener {
	private CapturingBaseConstraint constraint;
	private HexPosition selectedBase;
	private WrappedTextLabel descriptionLabel;
	private IconTextButton selectCoordinateButton;
	private Mission map;

	/**
	 * Optional list scene told to remove the constraint on rejection. It is null when built with
	 * the two-argument constructor, and then rejection only closes the dialogs.
	 */
	private ConstraintListScene baseListener;

	public EditConstraintCapturingBaseDialogScene(CapturingBaseConstraint constraint, Mission map) {
		this(constraint, map, null);
	}

	public EditConstraintCapturingBaseDialogScene(CapturingBaseConstraint constraint, Mission map,
			ConstraintListScene baseListener) {
		super(1872, -1);
		this.constraint = constraint;
		this.map = map;
		this.baseListener = baseListener;
	}

	@Override
	void applyChanges() {
		constraint.setBase(selectedBase);
	}

	@Override
	void buildContent() {
		descriptionLabel = app.createLabel(getString(1845));
		// Inside the anonymous listener, this would be the ClickListener, so the dialog is
		// captured here to pass to the picker as its callback.
		final EditConstraintCapturingBaseDialogScene dialog = this;
		selectCoordinateButton = app.createLinkButton(this, getString(154), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent pointerEvent, Widget target) {
				SelectMapCoordinateScene scene = new SelectMapCoordinateScene(map.getMapInfo(), selectedBase, dialog);
				// Restricts the picker to buildable cells before it is pushed.
				scene.getSelection().setRestricted();
				SceneManager.pushScene(scene);
			}
		});

		addToContent(descriptionLabel);
		addToContent(selectCoordinateButton);
	}

	@Override
	void syncFromModel() {
		// Routes the stored base through accept so selectedBase and the label are set by one path.
		// descriptionLabel must already exist, so buildContent has to run first.
		accept(constraint.getBase());
	}

	@Override
	public void accept(HexPosition selectedBase) {
		this.selectedBase = selectedBase;
		// Fills the # placeholder in the template with the hex rendered by toLabel.
		descriptionLabel.setText(getString(1845).replace("#", selectedBase.toLabel(getString(1831))));
	}

	@Override
	public void onRejected() {
		final ConfirmationDialogScene confirmation = new ConfirmationDialogScene(getString(1848),
				getString(1846).replace("#", getString(1806)));
		confirmation.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent pointerEvent, Widget target) {
				// With no list scene, the constraint stays in place and only the two dialogs
				// close.
				if (baseListener != null) {
					baseListener.removeConstraint(constraint);
				}
				// Closes the confirmation and then this dialog, so rejecting leaves neither open.
				confirmation.close();
				close();
			}
		});
		SceneManager.pushScene(confirmation);
	}

	@Override
	public boolean isValid() {
		// selectedBase is assigned only in accept, so it stays null until syncFromModel or the
		// picker has called accept.
		return selectedBase.isValid();
	}
}
