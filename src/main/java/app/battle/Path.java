package app.battle;

import java.util.ArrayList;

/**
 * The cells that a unit passes on a move, from its start to its end.
 */
public class Path {
    public final ArrayList<HexPosition> positions = new ArrayList<>();

    /** The number of steps of a move's animation: a pause on the first cell, then one a cell that it enters. */
    public int stepCount() {
        return positions.size();
    }
}
