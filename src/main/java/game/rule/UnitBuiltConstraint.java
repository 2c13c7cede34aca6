/*
 * Defines a condition that holds when the action being checked builds a unit of the stored type.
 * The action's unitId is compared with the stored id. The id is serialized as a short.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.UnitType;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class UnitBuiltConstraint extends Condition {

    private short unitTypeId;

    public UnitBuiltConstraint(UnitType unitType) {
        setUnitType(unitType);
        init();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.UNIT_BUILT;
    }

    public UnitType getUnitType() {
        return UnitType.fromId(unitTypeId);
    }

    public void setUnitType(UnitType unitType) {
        // A null type is stored as 0, and check compares 0 exactly rather than treating it as a
        // wildcard.
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
    }

    @Override
    public String toString() {
        return "ConstraintUnitBuilt";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
    }

    @Override
    Condition copy() {
        UnitBuiltConstraint copy = new UnitBuiltConstraint(null);
        copy.unitTypeId = this.unitTypeId;
        return copy;
    }

    @Override
    boolean check(Game game, Action action) {
        // Only BUILD actions can pass. The action's unitId field must match the stored type id
        // exactly.
        return action != null && action.type == Action.ActionType.BUILD && action.unitId == this.unitTypeId;
    }

    @Override
    public int getId() {
        // A fixed numeric id returned for this condition.
        return 1824;
    }

}
