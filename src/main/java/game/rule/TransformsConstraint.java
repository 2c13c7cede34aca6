/*
 * Defines a condition that holds when the action being checked is a TRANSFORM whose unit is of the
 * stored type. The unit is found at the action's from hex. The type is kept as an id and
 * serialized as a short.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class TransformsConstraint extends Condition {

    private short unitTypeId;

    public TransformsConstraint(UnitType unitType) {
        setUnitType(unitType);
        init();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.TRANSFORMS;
    }

    public UnitType getUnitType() {
        return UnitType.fromId(unitTypeId);
    }

    public void setUnitType(UnitType unitType) {
        // A null type is stored as 0. check compares ids exactly, with no wildcard, so it then
        // matches only a unit whose id is 0.
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
    }

    @Override
    public String toString() {
        return "ConstraintTransforms";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
    }

    @Override
    Condition copy() {
        // Constructs with null and then copies the raw id, so the id is carried over without
        // looking up a UnitType.
        TransformsConstraint copy = new TransformsConstraint(null);
        copy.unitTypeId = this.unitTypeId;
        return copy;
    }

    @Override
    public boolean check(Game game, Action action) {
        boolean valid = false;
        // A null action or any other action type fails. The lookup uses the from hex because the
        // unit is still standing there.
        if (action != null && action.type == Action.ActionType.TRANSFORM) {
            WarUnit unitTransforming = game.getUnitAt(action.from);
            if (unitTransforming != null && unitTransforming.type.id == unitTypeId) {
                valid = true;
            }
        }
        return valid;
    }

}
