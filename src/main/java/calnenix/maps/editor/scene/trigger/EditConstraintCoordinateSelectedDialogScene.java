/*
 * Edits the coordinate of a SelectCondition by handing the label, the picker button and the
 * current value to a CoordinateItem built from the constraint. applyChanges reads the coordinate
 * back from that helper.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.editor.triggers.CoordinateItem;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import game.rule.SelectCondition;

public class EditConstraintCoordinateSelectedDialogScene extends EditActionOrConstraintDialogScene {
	private SelectCondition constraint;
	private WrappedTextLabel label;
	private CoordinateItem coordinateHelper;
	private IconTextButton coordinateSelector;
	private Mission map;

	public EditConstraintCoordinateSelectedDialogScene(SelectCondition constraint, Mission map) {
		super("Coordinate Selected", null);
		this.constraint = constraint;
		this.map = map;
	}

	@Override
	void applyChanges() {
		constraint.setCoordinate(coordinateHelper.getCoordinate());
	}

	@Override
	void buildContent() {
		// The helper is created here, not in the constructor, so coordinateHelper is null and
		// applyChanges cannot run until the content is built.
		coordinateHelper = new CoordinateItem(app, constraint.getCoordinate());
		label = coordinateHelper.getLabel();
		coordinateSelector = coordinateHelper.openCoordinateSelect(map, this);

		addToContent(label);
		addToContent(coordinateSelector);
	}

	@Override
	void syncFromModel() {
	}
}
