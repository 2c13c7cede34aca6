/*
 * Edits a CounterCheck's count with the map's player menu. The value shifts by one between the
 * menu index and the stored count in each direction.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.CounterCheck;

public class EditConstraintHasNoFreeBasesDialogScene extends EditActionOrConstraintDialogScene {
	private CounterCheck constraint;
	private Spinner freeBaseCountSpinner;
	private WrappedTextLabel label;
	private Mission map;

	public EditConstraintHasNoFreeBasesDialogScene(CounterCheck constraint, Mission map) {
		super(1812, -1);
		this.constraint = constraint;
		this.map = map;
	}

	@Override
	void applyChanges() {
		// Menu index 0 stores -1 and index 3 stores 2. syncFromModel selects count plus one to
		// undo this.
		constraint.setCount(freeBaseCountSpinner.getModel().getSelectedIndex() - 1);
	}

	@Override
	void buildContent() {
		label = app.createLabel(getString(404));
		freeBaseCountSpinner = createPlayerMenu(map);

		addToContent(label);
		addToContent(freeBaseCountSpinner);
	}

	@Override
	void syncFromModel() {
		freeBaseCountSpinner.getModel().select(constraint.getCount() + 1);
	}
}
