/*
 * Base for list rows that carry a changeable difficulty, EASY until set, while subclasses say
 * whether a toggle shows, how the row's editor opens, and which unit and kind the row holds.
 */
package app.editor.triggers;

import app.ai.Mission.Difficulty;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;

public abstract class DifficultyEntry {

  Difficulty difficulty = Difficulty.EASY;

  DifficultyEntry() {}

  public Difficulty getDifficulty() {
    return difficulty;
  }

  public void setDifficulty(Difficulty difficulty) {
    this.difficulty = difficulty;
  }

  public abstract boolean hasToggle();

  public abstract void openEditor();

  public abstract WarUnit getTarget();

  public abstract UnitKind getEntry();
}
