/*
 * Keeps the game's units in a pool keyed by hex cell, with the inherited indexed flag set on.
 * Units are added at their current position and removed by it. A move takes the unit out of the
 * coordinate map under its old cell and puts it back under the new one. When GameConfig.ogresMode
 * is set, adding a unit also builds its sprites.
 */
package app.battle;

import app.config.GameConfig;

public class UnitRegistry extends CellListPool<WarUnit>
{
    public UnitRegistry(Game warMap)
    {
        super(warMap);

        this.indexed=true;
    }

    /** Adds a new unit to the map.
     * @param unit the unit to add */
    public void addUnit(final WarUnit unit)
    {
        put(unit.position,unit);
        if (GameConfig.ogresMode)
        {
            unit.initSprites(game);
        }
    }

    public void moveUnit(WarUnit unit, HexPosition moveEnd)
    {
        // A position the game rejects is ignored, and the unit stays where it was.
        if (!game.isValidPosition(moveEnd)) return;
        // The old key must be removed before the position changes; otherwise the unit would stay
        // mapped under its former cell as well.
        unitByCoordinate.remove(unit.position);
        if (unit.position!=moveEnd)
        {
            unit.position = moveEnd;
        }
        unitByCoordinate.put(unit.position, unit);
        // With debugChecks on, a move throws if the unit is not in the list or if the map and list
        // sizes differ.
        if (debugChecks)
        {
            if (!units.contains(unit))
            {
                throw new RuntimeException("units:"+units+
                    " should contain the unit to move:"+unit);
            }
            else if (unitByCoordinate.size()!=units.size())
            {
                throw new RuntimeException("unitByCoordinate.size="
                    +unitByCoordinate.size()+"!=units.size:"+units.size());
            }
        }

    }

    /** Removes a unit from the map.
     * @param unit the unit to remove */
    public void removeUnit(WarUnit unit)
    {
        remove(unit.position);
    }
}
