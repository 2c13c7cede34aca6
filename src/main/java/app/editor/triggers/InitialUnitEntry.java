/*
 * Row for one placed unit: it keeps the unit together with its tile placement and map, reports the
 * unit's kind for the label, always shows a toggle, and opens the initial-unit dialog for that
 * placement when edited.
 */
package app.editor.triggers;

import app.ai.Mission.Difficulty;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.maps.GameMap;
import app.editor.Placement;
import app.ui3.UiFactory;
import game.scene.SceneManager;
import calnenix.maps.editor.scene.trigger.EditInitialUnitDialogScene;

/**
 * Initial unit list entry.
 */
class InitialUnitEntry extends DifficultyEntry {

  /**
   * Unit to display.
   */
  private WarUnit unit;

  private Placement unitRef;

  private GameMap unitOwner;

  /**
   * Reference data.
   */
  private UiFactory unitData;


  public InitialUnitEntry(WarUnit unit, Placement unitRef, GameMap unitOwner) {
    this.unit = unit;
    this.unitRef = unitRef;
    this.unitOwner = unitOwner;
    unitData = UiFactory.getInstance2();
  }

  @Override
  public boolean hasToggle() {
    return true;
  }

  @Override
  public void openEditor() {
    SceneManager.show(
        new EditInitialUnitDialogScene(unitRef, unitOwner)
    );
  }

  @Override
  public WarUnit getTarget() {
    return unit;
  }

  @Override
  public UnitKind getEntry() {
    return unit.type.kind;
  }


  /**
   * Chains to the three-argument constructor first, so the given difficulty replaces the EASY
   * default; a null here means the row has no difficulty.
   */
  public InitialUnitEntry(WarUnit unit, Placement unitRef, GameMap unitOwner,
      Difficulty difficulty) {
    this(unit, unitRef, unitOwner);
    setDifficulty(difficulty);
  }
}
