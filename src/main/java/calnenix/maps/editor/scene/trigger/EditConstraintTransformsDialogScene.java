/*
 * Edits which unit type a TransformsConstraint refers to, chosen from a fixed list of three kinds.
 * UnitTypeChooser is the list model behind a plain spinner. Its observer redraws the large centred
 * icon whenever the selection changes. applyChanges reads the chooser's selection, and
 * syncFromModel selects the constraint's current type in it.
 */
package calnenix.maps.editor.scene.trigger;

import anim.Drawable2;
import app.battle.UnitType;
import app.layout.HorizontalStack;
import app.widget.ModelObserver;
import app.widget.ObjectListModel;
import app.widget.Spinner;
import game.rule.TransformsConstraint;
import scene.LabelActor;
import ui.widget.Alignment;
import ui.widget.Widget;

public class EditConstraintTransformsDialogScene extends EditActionOrConstraintDialogScene {
	/**
	 * Shared, fixed choices; the chooser offers only these three kinds.
	 */
	private static final UnitType[] transformableTypes = new UnitType[] {
			UnitType.forKind(UnitType.UnitKind.ENGINEER),
			UnitType.forKind(UnitType.UnitKind.ASSIMILATOR),
			UnitType.forKind(UnitType.UnitKind.INFECTOR)
	};

	private LabelActor transformSelector;
	private UnitTypeChooser unitTypeChooser;
	private Spinner unitTypeSpinner;

	private Widget panel;
	private TransformsConstraint constraint;

	public EditConstraintTransformsDialogScene(TransformsConstraint constraint) {
		super(1874, -1);
		this.constraint = constraint;
	}

	private void selectUnitType(UnitType unitType) {
		// Only the icon changes; the constraint is written in applyChanges.
		transformSelector.setIcon(app.createIcon(unitType));
	}

	@Override
	void applyChanges() {
		// Writes whatever the chooser holds, so an untouched dialog keeps the type set by
		// syncFromModel.
		constraint.setUnitType(unitTypeChooser.getSelected());
	}

	@Override
	void buildContent() {
		layout.horizontalAnchor = Alignment.CENTER;
		// The first icon comes straight from the constraint, before the chooser exists.
		transformSelector = new LabelActor(app.createIcon(constraint.getUnitType()));
		panel = new Widget(new HorizontalStack());
		// Fillers on both sides centre the icon within the horizontal stack.
		panel.addFiller();
		panel.addChild(transformSelector);
		panel.addFiller();
		unitTypeSpinner = app.createSpinner(this);
		unitTypeChooser = new UnitTypeChooser();
		unitTypeChooser.addListener(new ModelObserver<UnitType>() {
			@Override
			public void onChanged(UnitType unitType) {
				selectUnitType(unitType);
			}
		});
		// The chooser replaces the spinner's own model, so the spinner steps through the three
		// types.
		unitTypeSpinner.setModel(unitTypeChooser);
		addToContent(app.createLabel(app.getLocalizedText(1877)));
		addToContent(panel);
		addToContent(unitTypeSpinner);
	}

	@Override
	void syncFromModel() {
		unitTypeChooser.setSelected(constraint.getUnitType());
	}

	class UnitTypeChooser extends ObjectListModel<UnitType> {
		public UnitTypeChooser() {
			setItems(transformableTypes);
		}

		@Override
		public String getText() {
			// Spinner text is the selected type's name, so a selection must exist when this is
			// called.
			return getSelected().getName();
		}

		@Override
		public Drawable2 getIcon() {
			// The spinner shows no icon of its own; the icon is drawn in the panel above it.
			return null;
		}
	}
}
