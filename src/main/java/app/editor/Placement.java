package app.editor;

import app.battle.HexPosition;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.maps.GameMap;

/**
 * A base or a unit placed on an editable map: its kind, owning player, position, health and
 * veterancy level (1 is a fresh unit; 0 means none was set).
 */
public class Placement {
    public static final int DEFAULT_HEALTH = 10;

    public UnitKind type;
    public int owner;
    public HexPosition position;
    public int health = DEFAULT_HEALTH;
    public short veterancy;

    public Placement() {
        this(UnitKind.BASE, 0, HexPosition.NONE);
    }

    public Placement(UnitKind type, int owner, HexPosition position) {
        this(type, owner, position, DEFAULT_HEALTH, (short) 0);
    }

    public Placement(UnitKind type, int owner, HexPosition position, int health, short veterancy) {
        this.type = type;
        this.owner = owner;
        this.position = position;
        this.health = health;
        this.veterancy = veterancy;
    }

    /** The placement of a unit of a running game. */
    public static Placement fromUnit(WarUnit unit) {
        return new Placement(unit.type.kind, unit.owner, unit.position, unit.health, unit.getVeteranLevel());
    }

    /** Back to full health and no veterancy, as set for a new brush unit. */
    public void clear() {
        this.health = DEFAULT_HEALTH;
        this.veterancy = 0;
    }

    public boolean isBase() {
        return this.type == UnitKind.BASE;
    }

    /** Whether the map shows it: its owner plays on the map and its cell lies inside the grid. */
    public boolean isVisibleOn(GameMap map) {
        return this.owner < map.maxPlayers && this.position.column < map.getSlotCount()
                && this.position.row < map.getMapCount();
    }

    /** Placements are equal when they place the same kind for the same owner at one cell, alike. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Placement)) {
            return false;
        }
        Placement that = (Placement) o;
        return type == that.type && owner == that.owner && position.equals(that.position)
                && health == that.health && veterancy == that.veterancy;
    }

    @Override
    public int hashCode() {
        return (type.ordinal() * 31 + owner) * 31 + position.hashCode();
    }

    public void read(ByteArrayReader reader) {
        this.type = UnitKind.fromOrdinal(reader.readByte());
        this.owner = reader.readByte();
        this.position = HexPosition.read(reader);
        this.health = reader.readShort();
        this.veterancy = reader.readShort();
    }

    public void write(ByteArrayWriter writer) {
        writer.writeByte((byte) this.type.ordinal());
        writer.writeByte((byte) this.owner);
        this.position.writeFields(writer);
        writer.writeShort((short) this.health);
        writer.writeShort(this.veterancy);
    }
}
