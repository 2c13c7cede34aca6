/*
 * Defines a condition that holds when some unit stands directly next to another matching unit.
 * Each unit that passes the first type filter is paired with every other unit. A pair matches on
 * the second unit's type and owner and on a position distance of exactly 1. A type id of 0 accepts
 * any type, and a player id of -1 accepts any owner. The fields are serialized as two shorts and
 * one byte.
 */
package game.rule;

import action.Action;
import app.battle.CellListPool;
import app.battle.Game;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class HasUnitNearbyConstraint extends Condition {

    private short unitTypeId;
    private short nearbyTypeId;
    /**
     * Written as a single byte, so only values from -128 to 127 survive a round trip. The value -1
     * stands for any owner.
     */
    private int playerId;

    public HasUnitNearbyConstraint(short unitTypeId, short nearbyTypeId, int playerId) {
        this.unitTypeId = unitTypeId;
        this.nearbyTypeId = nearbyTypeId;
        this.playerId = playerId;
    }

    /**
     * A null unit type is stored as 0, which check treats as matching any type.
     */
    public HasUnitNearbyConstraint(UnitType unitType, UnitType nearbyUnitType, int playerId) {
        if (unitType != null) {
            this.unitTypeId = unitType.id;
        } else {
            this.unitTypeId = 0;
        }
        if (nearbyUnitType != null) {
            this.nearbyTypeId = nearbyUnitType.id;
        } else {
            this.nearbyTypeId = 0;
        }
        this.playerId = playerId;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.HAS_UNIT_NEARBY;
    }

    public int getPlayerId() {
        return playerId;
    }

    public UnitType getUnitType() {
        return UnitType.fromId(unitTypeId);
    }

    public UnitType getNearbyUnitType() {
        return UnitType.fromId(nearbyTypeId);
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setUnitType(UnitType unitType) {
        this.unitTypeId = unitType == null ? 0 : unitType.id;
    }

    public void setNearbyUnitType(UnitType nearbyUnitType) {
        this.nearbyTypeId = nearbyUnitType == null ? 0 : nearbyUnitType.id;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
        nearbyTypeId = reader.readShort();
        // Must mirror the order in writeFields: first-unit type, nearby type, then owner.
        playerId = reader.readByte();
    }

    @Override
    public String toString() {
        return (unitTypeId == 0 ? "" : UnitType.fromId(unitTypeId).name) + " unit has " + (nearbyTypeId == 0 ? "" : UnitType.fromId(nearbyTypeId).name) + " unit" + ((playerId != -1) ? (" of P" + playerId) : "") + " around";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
        writer.writeShort(nearbyTypeId);
        writer.writeByte((byte) playerId);
    }

    @Override
    Condition copy() {
        return new HasUnitNearbyConstraint(unitTypeId, nearbyTypeId, playerId);
    }

    @Override
    public boolean check(Game game, Action action) {
        // Compares every pair of units, so the cost grows with the square of the unit count.
        // Returns on the first matching pair.
        CellListPool units = game.getUnits();
        for (int i = 0; i < units.size(); i++) {
            if (unitTypeId == 0 || ((WarUnit) units.get(i)).type.id == this.unitTypeId) {
                for (int j = 0; j < units.size(); j++) {
                    // The i != j test stops a unit from counting as its own neighbour. The owner
                    // filter applies only to the neighbour, never to the first unit.
                    if ((i != j)
                            && (playerId == -1 || ((WarUnit) units.get(j)).owner == playerId)
                            && (nearbyTypeId == 0 || ((WarUnit) units.get(j)).type.id == nearbyTypeId)
                            && ((WarUnit) units.get(i)).position.distance(((WarUnit) units.get(j)).position) == 1) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
