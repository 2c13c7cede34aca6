/*
 * Rule condition met by a MOVE action whose destination holds a unit of the stored type, or any
 * unit when no type is set. The type is kept as its short id, with 0 meaning any type, and that id
 * is what gets serialized after the base condition's fields.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Action constraint met by a move of a unit of the type; a null type accepts any unit.
 */
public class UnitMovedCondition extends Condition {

    /**
     * 0 stands for no type; getUnitType turns it back into null.
     */
    private short unitTypeId;

    public UnitMovedCondition(UnitType unitType) {
        setUnitType(unitType);
        init();
    }

    public UnitType getUnitType() {
        return unitTypeId == 0 ? null : UnitType.fromId(unitTypeId);
    }

    public void setUnitType(UnitType unitType) {
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.MOVES;
    }

    @Override
    Condition copy() {
        UnitMovedCondition copy = new UnitMovedCondition(null);
        // The constructor's null leaves id 0, so the id is copied directly afterwards to keep the
        // same type.
        copy.unitTypeId = unitTypeId;
        return copy;
    }

    @Override
    boolean check(Game game, Action action) {
        if (action == null || action.type != Action.ActionType.MOVE) {
            return false;
        }
        // The unit stands on the destination once it has moved.
        WarUnit unit = game.getUnitAt(action.to);
        // With id 0 any unit passes, while an empty destination hex fails.
        return unit != null && (unitTypeId == 0 || unit.type.id == unitTypeId);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
    }

    @Override
    public String toString() {
        return "Moves" + (unitTypeId == 0 ? "" : ": " + UnitType.fromId(unitTypeId).name);
    }
}
