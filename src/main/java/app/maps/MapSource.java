package app.maps;

import app.battle.HexPosition;
import app.level2.TileType;

/**
 * Lookups by grid coordinates or by hex position, each returning a TileType.
 */
public interface MapSource {
	public int getMapCount();
	public int getSlotCount();
	public TileType getMapAt(int x, int y);
	public TileType getMapFor(HexPosition point);
}
