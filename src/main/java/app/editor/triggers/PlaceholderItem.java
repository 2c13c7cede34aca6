/*
 * A difficulty entry that only wraps a unit kind: it offers no toggle, opening its editor does
 * nothing, and it has no target unit. The second constructor also records a difficulty through
 * setDifficulty.
 */
package app.editor.triggers;

import app.ai.Mission;
import app.battle.UnitType;
import app.battle.WarUnit;

class PlaceholderItem extends DifficultyEntry {
    private UnitType.UnitKind wrapped;

    public PlaceholderItem(UnitType.UnitKind wrapped) {
        this.wrapped = wrapped;
    }

    public PlaceholderItem(UnitType.UnitKind wrapped, Mission.Difficulty difficulty) {
        this(wrapped);
        setDifficulty(difficulty);
    }

    @Override // app.editor.triggers.DifficultyEntry
    public boolean hasToggle() {
        return false;
    }

    @Override // app.editor.triggers.DifficultyEntry
    public void openEditor() {
    }

    @Override // app.editor.triggers.DifficultyEntry
    public UnitType.UnitKind getEntry() {
        return this.wrapped;
    }

    @Override // app.editor.triggers.DifficultyEntry
    public WarUnit getTarget() {
        return null;
    }
}
