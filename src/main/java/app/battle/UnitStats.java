package app.battle;

/**
 * What a terrain means for units of one domain: the cost of moving onto it, its cost and value
 * for the unit, and the range and move that the unit has there.
 */
public class UnitStats {
    public float movementCost;
    public short moveCost;
    public short cost;
    public short value;
    public short range;
    public short move;

    public UnitStats() {
    }

    public UnitStats(float movementCost, short cost, short value, short range, short move) {
        this.movementCost = movementCost;
        this.moveCost = (short) movementCost;
        this.cost = cost;
        this.value = value;
        this.range = range;
        this.move = move;
    }
}
