package app.battle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A list of cells or units of one game. An indexed list also keys each item by its cell. Lists for
 * temporary use are taken with obtain and given back with release (or free).
 */
public class PooledList<T> {
    private static final ArrayList<CellListPool> free = new ArrayList<>();
    protected static boolean debugChecks = false;
    protected Game game;
    public boolean indexed;
    private boolean enabled = true;
    protected final ArrayList<T> units = new ArrayList<>();
    protected final HashMap<HexPosition, T> unitByCoordinate = new HashMap<>();

    public PooledList(Game game) {
        this.game = game;
    }

    /** Takes a cleared list from the pool, or a new one. */
    @SuppressWarnings("unchecked")
    public static <E> CellListPool<E> obtain(Game game) {
        synchronized (free) {
            if (!free.isEmpty()) {
                CellListPool<E> pool = free.remove(free.size() - 1);
                pool.game = game;
                return pool;
            }
        }
        return new CellListPool<>(game);
    }

    public static <E> CellListPool<E> acquire(Game game) {
        return obtain(game);
    }

    public static <E> CellListPool<E> create(Game game) {
        return obtain(game);
    }

    /** Clears the list and gives it back to the pool. */
    public static void release(PooledList pool) {
        if (!(pool instanceof CellListPool) || pool == CellListPool.EMPTY) {
            return;
        }
        pool.clear();
        pool.indexed = false;
        synchronized (free) {
            free.add((CellListPool) pool);
        }
    }

    public static void free(PooledList pool) {
        release(pool);
    }

    public int size() {
        return units.size();
    }

    public boolean isEmpty() {
        return units.isEmpty();
    }

    public T get(int index) {
        return units.get(index);
    }

    public T getAt(int index) {
        return units.get(index);
    }

    /** The item keyed by the cell, or null. */
    public T get(HexPosition cell) {
        return unitByCoordinate.get(cell);
    }

    public T getAt(HexPosition cell) {
        return unitByCoordinate.get(cell);
    }

    public boolean containsAt(HexPosition cell) {
        return unitByCoordinate.containsKey(cell);
    }

    public boolean contains(Object item) {
        return units.contains(item);
    }

    public void add(T item) {
        if (this != CellListPool.EMPTY) {
            units.add(item);
        }
    }

    public void push(T item) {
        add(item);
    }

    public void addAll(PooledList<? extends T> other) {
        for (int i = 0; i < other.size(); i++) {
            add(other.get(i));
        }
    }

    /** Keys the item by the cell, replacing the item that was there. */
    public void put(HexPosition cell, T item) {
        T old = unitByCoordinate.put(cell, item);
        if (old != null) {
            units.remove(old);
        }
        units.add(item);
    }

    /** Removes the item keyed by a cell, or else the item itself. */
    public void remove(Object item) {
        if (item instanceof HexPosition && unitByCoordinate.containsKey(item)) {
            units.remove(unitByCoordinate.remove(item));
        } else {
            units.remove(item);
            unitByCoordinate.values().remove(item);
        }
    }

    public void removeCell(HexPosition cell) {
        remove(cell);
    }

    public void clear() {
        units.clear();
        unitByCoordinate.clear();
    }

    public List<T> items() {
        return units;
    }

    public List<T> all() {
        return units;
    }

    @SuppressWarnings("unchecked")
    public List<HexPosition> getCells() {
        return (List<HexPosition>) units;
    }

    /** Whether the lists share an item. */
    public boolean intersects(PooledList<?> other) {
        for (T item : this.units) {
            if (other.contains(item)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the items, safe to walk while this list changes. */
    public List<T> snapshot() {
        return new ArrayList<>(units);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
