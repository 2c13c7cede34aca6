/*
 * Edits a DifficultyCondition's comparison and difficulty. The difficulty lives in a scratch
 * SavedMission that the DifficultyList edits. applyChanges copies its difficulty field and the
 * menu's comparison back into the constraint.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.SavedMission;
import app.battle.Category;
import app.widget.Spinner;
import difficulty.DifficultyList;
import game.rule.DifficultyCondition;

public class EditConstraintDifficultyDialogScene extends EditActionOrConstraintDialogScene {
	private Spinner difficultyWidget;
	private DifficultyList difficultyList;

	private DifficultyCondition constraint;
	private SavedMission difficulty;

	public EditConstraintDifficultyDialogScene(DifficultyCondition constraint) {
		super(682, -1);
		this.constraint = constraint;
		// Scratch mission seeded with the constraint's difficulty, so the list can change it
		// without touching the constraint before applyChanges.
		difficulty = SavedMission.create(Category.EDITOR);
		difficulty.difficulty = constraint.getDifficulty();
	}

	@Override
	void applyChanges() {
		constraint.setComparison(currentOptionValue(difficultyWidget));
		constraint.setDifficulty(difficulty.difficulty);
	}

	@Override
	void buildContent() {
		difficultyWidget = createDefaultMenu();
		difficultyList = new DifficultyList(this, difficulty, null);

		addToContent(difficultyWidget);
		addToContent(difficultyList);
	}

	@Override
	void syncFromModel() {
		selectOption(difficultyWidget, constraint.getComparison());
	}
}
