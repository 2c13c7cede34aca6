package app.battle;

/**
 * What a terrain means for units of one domain, as the server sends it: the cost of moving onto
 * it (99 for never), the bonuses to attack, defence and vision there, and the cost, value, range
 * and move that the terrain gives.
 */
public class UnitStats {
    public short moveCost;
    public short attackBonus;
    public short defenseBonus;
    public byte visionBonus;
    public short cost;
    public short value;
    public short range;
    public short move;
}
