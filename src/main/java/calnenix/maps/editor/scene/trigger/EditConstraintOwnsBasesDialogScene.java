/*
 * Edits a CountCompare with recurrence controls from the parent class. A player menu, a comparison
 * and a count are each mapped to a constraint field in applyChanges and mapped back in
 * syncFromModel.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.widget.Spinner;
import app.widget.WrappedTextLabel;
import game.rule.CountCompare;

public class EditConstraintOwnsBasesDialogScene extends EditRecurringConstraintDialogScene {
	private CountCompare constraint;
	private WrappedTextLabel label;
	private Spinner baseCountSpinner;
	private WrappedTextLabel baseLabel;
	private Spinner comparisonSpinner;
	private Spinner countSpinner;
	private Mission map;

	public EditConstraintOwnsBasesDialogScene(CountCompare constraint, Mission map) {
		super(constraint, 1813, -1);
		this.constraint = constraint;
		this.map = map;
	}

	@Override
	void applyChanges() {
		super.applyChanges();
		// Stored as index minus one, so the first menu item becomes -1. syncFromModel adds the one
		// back.
		constraint.setBaseCount(baseCountSpinner.getModel().getSelectedIndex() - 1);
		constraint.setComparison(currentOptionValue(comparisonSpinner));
		constraint.setCount(countSpinner.getModel().getSelectedIndex());
	}

	@Override
	void buildContent() {
		label = app.createLabel(getString(404));
		baseCountSpinner = createPlayerMenu(map);
		baseLabel = app.createLabel(getString(191));
		comparisonSpinner = createDefaultMenu();
		// The upper bound is the map's base-tile count, so the offered counts follow the size of
		// the map being edited.
		countSpinner = createRangeMenu(0, map.getMapInfo().getBaseTiles().size());

		addToContent(label);
		addToContent(baseCountSpinner);
		addToContent(baseLabel);
		addToContent(comparisonSpinner);
		addToContent(countSpinner);

		buildControls(1, 5, 1, 0, 30, 1, "base(s)");
	}

	@Override
	void syncFromModel() {
		super.syncFromModel();
		baseCountSpinner.getModel().select(constraint.getBaseCount() + 1);
		selectOption(comparisonSpinner, constraint.getComparison());
		countSpinner.getModel().select(constraint.getCount());
	}
}
