package app.battle;

/**
 * The version of the unit rules (types and their default stats).
 */
public class UnitSystem {
    public static final String version = "1.0";
}
