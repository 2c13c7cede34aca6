package app.ai;

import app.battle.HexPosition;
import app.battle.UnitType.UnitKind;

/**
 * A change to one of a mission player's units: its kind, cell, health and veterancy.
 */
public class UnitUpdate {
    public UnitKind kind;
    public HexPosition position = HexPosition.NONE;
    public int health = 10;
    public short veterancy;
}
