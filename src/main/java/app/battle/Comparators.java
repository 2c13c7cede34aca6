package app.battle;

import java.util.Comparator;

/**
 * Orders of stats entries, which are keyed by a Coordinate (row, column, depth).
 */
public class Comparators {
    private static final Comparator<Coordinate> BY_COORDINATE = (a, b) -> {
        int c = Integer.compare(a.getRow(), b.getRow());
        if (c == 0) {
            c = Integer.compare(a.getColumn(), b.getColumn());
        }
        return c != 0 ? c : Integer.compare(a.getDepth(), b.getDepth());
    };

    /** By row, then column, then depth. */
    public static Comparator<Coordinate> defaultOrder() {
        return BY_COORDINATE;
    }

    public static Comparator<Coordinate> forUnitStats() {
        return BY_COORDINATE;
    }
}
