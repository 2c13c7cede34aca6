/*
 * Contract for drawing a unit at a tile's screen position.
 */
package app.animation;

import app.level2.Tile;
import app.render.Graphics;

public interface UnitDrawer {
    void drawUnit(Graphics g, Tile c, float drawX, float drawY);
}
