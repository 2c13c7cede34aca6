package app.battle;

/**
 * Tuning values of units that the server can change: the points over a unit's veterancy base that
 * a level needs, and the health a unit gains with each level.
 */
public class AdConfig {
    public static int veteranThreshold = 0;
    public static int levelUpHealth = 2;
}
