package app.input;

import java.util.ArrayList;

import anim.Vector22;
import app.battle.HexPosition;
import app.battle.WarUnit;

/**
 * What the player points at on the board: the hovered cell or unit, and the marked waypoints as
 * cells or screen points.
 */
public class SelectionState {
    public HexPosition hoverCell;
    public WarUnit hoverUnit;
    private final ArrayList<HexPosition> markedCells = new ArrayList<>();
    private final ArrayList<Vector22> markedPoints = new ArrayList<>();

    public ArrayList<HexPosition> getMarkedCells() {
        return markedCells;
    }

    public ArrayList<Vector22> getMarkedPoints() {
        return markedPoints;
    }

    /** Hovers the unit when selected is true, else clears the hover. */
    public void select(boolean selected, WarUnit unit) {
        hoverCell = null;
        hoverUnit = selected ? unit : null;
    }
}
