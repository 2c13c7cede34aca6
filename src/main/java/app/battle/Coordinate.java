package app.battle;

/**
 * Exposes a grid location as row, column and depth integers.
 */
public interface Coordinate
{
    int getRow();
    int getColumn();
    int getDepth();
}
