package app.battle;

/**
 * A list of cells or units of one game, which a pool hands out (see PooledList).
 */
public class CellListPool<T> extends PooledList<T> {
    /**
     * The shared empty list; it stays empty.
     */
    public static final CellListPool EMPTY = new CellListPool<>(null);

    public CellListPool(Game game) {
        super(game);
    }
}
