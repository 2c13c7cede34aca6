package app.battle;

/**
 * Finds the path of a move on a game's board.
 */
public class MovePathFinder {
    private final TacticalRangeCalculator map;

    public MovePathFinder(TacticalRangeCalculator map) {
        this.map = map;
    }

    /** The shortest path of the unit from one cell to another; just the start when there is none. */
    public Path findPath(WarUnit unit, HexPosition from, HexPosition to) {
        Path path = new Path();
        path.positions.add(from);
        PooledList<HexPosition> cells = map.findPath(unit, from, to);
        path.positions.addAll(cells.items());
        PooledList.release(cells);
        return path;
    }
}
