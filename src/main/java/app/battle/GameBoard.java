package app.battle;

import app.level2.Tile;
import app.level2.BattleSettings;

/**
 * The board of a game as the player sees it: its tiles, and the cells that are marked for the
 * selected unit (where it can move, attack or use an ability).
 */
public class GameBoard {
    private final Game game;
    public BattleSettings map;
    public final PooledList<HexPosition> moveCells;
    public final PooledList<HexPosition> attackCells;
    public final PooledList<HexPosition> attackRangeCells;
    public final PooledList<HexPosition> abilityCells;
    public final PooledList<HexPosition> highlightedCells;
    /** The hexes that the mission marks for the player (its steps point at them). */
    public final PooledList<HexPosition> markedCells;
    public PooledList<HexPosition> scratchCells;
    private final PooledList<HexPosition> changedCells;

    public GameBoard(Game game) {
        this.game = game;
        this.map = game.getMap();
        this.moveCells = game.map.inRange;
        this.attackCells = game.map.detectable;
        this.attackRangeCells = new CellListPool<>(game);
        this.abilityCells = new CellListPool<>(game);
        this.highlightedCells = new CellListPool<>(game);
        this.markedCells = new CellListPool<>(game);
        this.scratchCells = new CellListPool<>(game);
        this.changedCells = new CellListPool<>(game);
    }

    public Tile getTile(HexPosition cell) {
        return game.getTile(cell);
    }

    public Tile[][] getTiles() {
        return game.model.getGrid();
    }

    public WarUnit getUnitAt(HexPosition cell) {
        return game.getUnitAt(cell);
    }

    /** Whether the cell is one the selected unit can move to or act on. */
    public boolean isHighlighted(HexPosition cell) {
        return highlightedCells.contains(cell) || moveCells.contains(cell) || attackCells.contains(cell) || abilityCells.contains(cell);
    }

    /** Notes that a cell must be drawn again. */
    public void markChanged(HexPosition cell) {
        if (!changedCells.contains(cell)) {
            changedCells.add(cell);
        }
    }

    /** The cells that changed since the last call; the list is cleared by the caller. */
    public PooledList<HexPosition> getChangedCells() {
        return changedCells;
    }

    /** The cells of the shortest path of the unit to the target, the target last; empty if none. */
    public PooledList<HexPosition> findPath(WarUnit unit, HexPosition target) {
        return game.map.findPath(unit, target);
    }

    /** Puts into the list the cells that the unit can move to. */
    public void computeMoves(WarUnit unit, PooledList<HexPosition> moves) {
        game.map.fillMoveCells(unit, (CellListPool<HexPosition>) moves);
    }

    /** Clears the marks of the selected unit. */
    public void clear() {
        moveCells.clear();
        attackCells.clear();
        attackRangeCells.clear();
        abilityCells.clear();
        highlightedCells.clear();
    }
}
