package app.maps;

import app.battle.HexPosition;
import app.level2.UnitType;

/**
 * Lookups by grid coordinates or by hex position, each returning a UnitType.
 */
public interface MapSource {
	public int getMapCount();
	public int getSlotCount();
	public UnitType getMapAt(int x, int y);
	public UnitType getMapFor(HexPosition point);
}
