/*
 * Defines a condition that holds when a given hex holds a unit owned by a given player. The unit
 * may also have to be of a given type, where id 0 means any type. The player id is turned into a
 * GamePlayer through game.getPlayer and compared by player number. shift moves the hex with
 * offsetIfValid when the map is moved. Serialization writes the type id, the hex and the player id
 * as a byte.
 */
package game.rule;

import action.Action;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class UnitOnHexConstraint extends Condition {

    private short unitTypeId;
    /**
     * Passed to game.getPlayer in check and written as one byte. toString shows it as P plus one,
     * so 0 prints as P1.
     */
    private int playerId;
    private HexPosition hexPosition;

    public UnitOnHexConstraint(HexPosition hexPosition, int playerId) {
        this(null, hexPosition, playerId);
    }

    public UnitOnHexConstraint(UnitType unitType, HexPosition hexPosition, int playerId) {
        setUnitType(unitType);
        this.playerId = playerId;
        this.hexPosition = hexPosition;
    }

    @Override
    ConditionKind getKind() {
        return ConditionKind.UNIT_ON_HEX;
    }

    @Override
    public void shift(int horizontal, int vertical) {
        // The returned position replaces the stored one. How invalid offsets are handled depends
        // on HexPosition.offsetIfValid.
        this.hexPosition = this.hexPosition.offsetIfValid(horizontal, vertical);
    }

    public HexPosition getHexPosition() {
        return hexPosition;
    }

    public int getPlayerId() {
        return playerId;
    }

    public UnitType getUnitType() {
        return UnitType.fromId(unitTypeId);
    }

    public void setHexPosition(HexPosition hexPosition) {
        this.hexPosition = hexPosition;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public void setUnitType(UnitType unitType) {
        if (unitType != null) {
            this.unitTypeId = unitType.id;
        } else {
            this.unitTypeId = 0;
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        unitTypeId = reader.readShort();
        // The hex sits between the short and the byte, matching the order in writeFields.
        hexPosition = HexPosition.read(reader);
        playerId = reader.readByte();
    }

    @Override
    public String toString() {
        // A negative player id leaves out the owner part of the text.
        return "Has unit " + (UnitType.fromId(unitTypeId) == null ? "" : UnitType.fromId(unitTypeId).name)
                + ((playerId >= 0) ? (" of P" + (playerId + 1)) : "") + " at " + hexPosition.toCode();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeShort(unitTypeId);
        hexPosition.writeFields(writer);
        writer.writeByte((byte) playerId);
    }

    @Override
    Condition copy() {
        // The copy is given the same hexPosition reference and then the raw type id.
        UnitOnHexConstraint copy = new UnitOnHexConstraint(this.hexPosition, playerId);
        copy.unitTypeId = this.unitTypeId;
        return copy;
    }

    @Override
    public boolean check(Game game, Action action) {
        // Matches when the hex holds a unit of the stored type (any type when the id is 0) owned by
        // the player returned for playerId. A missing player or an empty hex fails, and the action
        // is ignored.
        WarUnit unitAtHex = game.getUnitAt(hexPosition);
        GamePlayer player = game.getPlayer(playerId);
        return unitAtHex != null && player != null && unitAtHex.owner == player.playerNumber
                && (unitTypeId == 0 || unitAtHex.type.id == unitTypeId);
    }
}
