package app.battle;

import java.util.ArrayList;

/**
 * The cells that a unit passes on a move, from its start to its end.
 */
public class Path {
    public final ArrayList<HexPosition> positions = new ArrayList<>();

    /** The number of steps: one less than the cells. */
    public int stepCount() {
        return Math.max(0, positions.size() - 1);
    }
}
