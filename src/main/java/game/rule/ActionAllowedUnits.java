/*
 * Rule action that gives one player a list of unit kinds. It serializes the kinds as a one-byte
 * count, one ordinal byte per kind and a player byte. On apply it replaces that player's tag list
 * with the kinds. readFields must consume the bytes in the same order writeFields emits them.
 */
package game.rule;

import app.ai.Mission;
import app.ai.PlayerState;
import app.battle.Game;
import app.battle.UnitType;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import java.util.ArrayList;

public class ActionAllowedUnits extends Action {
    private UnitType.UnitKind[] units;
    private int playerIndex;

    public ActionAllowedUnits(UnitType.UnitKind[] units, int playerIndex) {
        this.units = units;
        this.playerIndex = playerIndex;
    }

    public UnitType.UnitKind[] getUnits() {
        return this.units;
    }

    public int getPlayerIndex() {
        return this.playerIndex;
    }

    public void setUnits(UnitType.UnitKind[] units) {
        this.units = units;
    }

    public void setPlayerIndex(int playerIndex) {
        this.playerIndex = playerIndex;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        // Masking with 0xFF reads the count as unsigned, so 0 to 255 kinds round-trip. For
        // example, two kinds for player 1 give the bytes 2, ordinal, ordinal, 1 after the
        // superclass fields.
        int count = reader.readByte() & 0xFF;
        this.units = new UnitType.UnitKind[count];
        int i = 0;
        while (i < count) {
            byte ordinal = reader.readByte();
            // Each byte indexes UnitKind.values(), so reordering that enum changes which kinds
            // stored data decodes to.
            this.units[i] = UnitType.UnitKind.values()[ordinal];
            ++i;
        }
        this.playerIndex = reader.readByte();
    }

    public String toString() {
        return "ActionAllowedUnits";
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        // The count is written as a single byte, so this bound has to be checked before anything
        // of the list is written.
        if (this.units.length > 255) {
            throw new RuntimeException("unsupported length for allowedUnits");
        }
        writer.writeByte((byte)this.units.length);
        UnitType.UnitKind[] allowed = this.units;
        int length = allowed.length;
        int i = 0;
        while (i < length) {
            UnitType.UnitKind unitKind = allowed[i];
            writer.writeByte((byte)unitKind.ordinal());
            ++i;
        }
        writer.writeByte((byte)this.playerIndex);
    }

    @Override
    Action copy() {
        // The new action receives the same array reference, so changing an element affects both
        // actions, while setUnits replaces the array in only one.
        return new ActionAllowedUnits(this.units, this.playerIndex);
    }

    @Override
    public void apply(Game game) {
        Mission mission = game.mission;
        PlayerState playerState = mission.players[this.playerIndex];
        // Player index 0 skips the reward update; any higher index passes the number of kinds as
        // all three arguments.
        if (this.playerIndex > 0) {
            mission.setPlayerOneRewards(this.units.length, this.units.length, this.units.length);
        }
        // A fresh list is assigned before adding, so the player's earlier tags are discarded
        // rather than merged.
        playerState.tags = new ArrayList(this.units.length);
        playerState.addTags(this.units);
    }

    @Override
    Type getType() {
        return Type.ALLOWED_UNITS;
    }
}
