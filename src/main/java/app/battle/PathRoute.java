package app.battle;

import java.util.ArrayList;

/**
 * A route that the board shows: the unit and the cells it would pass, its own cell first.
 */
public class PathRoute {
    public final WarUnit unit;
    public final ArrayList<HexPosition> cells;

    public PathRoute(WarUnit unit, ArrayList<HexPosition> cells) {
        this.unit = unit;
        this.cells = cells;
    }

    /** The route of a move along a path. */
    public PathRoute(WarUnit unit, Path path) {
        this(unit, path.positions);
    }
}
