package app.animation;

import app.level2.Tile;
import app.render.Graphics;

/**
 * Draws one board cell; BoardRenderer calls it for each visible tile with the tile's screen
 * position.
 */
public interface CellVisitor {

    void visit(Graphics g, Tile tile, float x, float y);
}
