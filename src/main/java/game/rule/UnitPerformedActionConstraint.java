/*
 * Defines a condition that matches an action by type ordinal, by optional from and to hexes, and
 * by the type of the acting unit. HexPosition.NONE as a hex and id 0 as a type each accept any
 * value. The acting unit is asked from the action first, and the unit on the from hex is used when
 * the action has none. shift moves both hexes with the map. Serialization writes the type id, the
 * action ordinal, the to hex and then the from hex.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class UnitPerformedActionConstraint extends Condition {

    private short unitTypeId;
    /**
     * Compared directly with action.type.ordinal(), so it relies on the order of the ActionType
     * constants.
     */
    private int actionTypeOrdinal;
    private HexPosition toHex;
    private HexPosition fromHex;

    public UnitPerformedActionConstraint(UnitType unitType, int actionTypeOrdinal) {
        this(unitType, actionTypeOrdinal, HexPosition.NONE, HexPosition.NONE);
    }

    public UnitPerformedActionConstraint(UnitType unitType, int actionTypeOrdinal, HexPosition fromHex, HexPosition toHex) {
        setUnitType(unitType);
        this.actionTypeOrdinal = actionTypeOrdinal;
        this.fromHex = fromHex;
        this.toHex = toHex;
        init();
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.UNIT_PERFORMED_ACTION;
    }

    @Override
    public void shift(int horizontal, int vertical) {
        fromHex = fromHex.offsetIfValid(horizontal, vertical);
        toHex = toHex.offsetIfValid(horizontal, vertical);
    }

    public Action.ActionType getActionType() {
        // Maps ordinal 0 to null rather than to the first constant.
        return actionTypeOrdinal > 0 ? Action.ActionType.values()[actionTypeOrdinal] : null;
    }

    public HexPosition getFromHex() {
        return fromHex;
    }

    public HexPosition getToHex() {
        return toHex;
    }

    public UnitType getUnitType() {
        return UnitType.fromId(unitTypeId);
    }

    public void setActionType(Action.ActionType actionType) {
        this.actionTypeOrdinal = actionType.ordinal();
    }

    public void setFromHex(HexPosition fromHex) {
        this.fromHex = fromHex;
    }

    public void setToHex(HexPosition toHex) {
        this.toHex = toHex;
    }

    public void setUnitType(UnitType unitType) {
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
        actionTypeOrdinal = reader.readInt();
        // The to hex is read before the from hex, matching writeFields. Swapping them would mix up
        // the two filters.
        toHex = HexPosition.read(reader);
        fromHex = HexPosition.read(reader);
    }

    @Override
    public String toString() {
        return "ConstraintUnitPerformedAction";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
        writer.writeInt(actionTypeOrdinal);
        toHex.writeFields(writer);
        fromHex.writeFields(writer);
    }

    @Override
    Condition copy() {
        // Builds with null and then sets the raw id. The hex references are passed over as they
        // are.
        UnitPerformedActionConstraint copy = new UnitPerformedActionConstraint(null, actionTypeOrdinal, fromHex, toHex);
        copy.unitTypeId = this.unitTypeId;
        return copy;
    }

    @Override
    public boolean check(Game game, Action action) {
        boolean valid = false;
        if (action != null && action.type.ordinal() == actionTypeOrdinal
                && (((toHex.equals(HexPosition.NONE) || this.toHex.equals(action.to))
                && (fromHex.equals(HexPosition.NONE) || fromHex.equals(action.from))))) {
            // The unit type is checked on the acting unit, found by its tracking id once it has moved;
            // a build has no acting unit, and the new unit stands on the from hex. No unit fails, and id 0 accepts any unit.
            WarUnit actingUnit = action.getActingUnit(game);
            if (actingUnit == null) {
                actingUnit = game.getUnitAt(action.from);
            }
            // An acting unit whose id matches passes, and any unit passes when the stored id is 0.
            if (actingUnit != null && (actingUnit.type.id == this.unitTypeId || this.unitTypeId == 0)) {
                valid = true;
            }
        }
        return valid;
    }

}
