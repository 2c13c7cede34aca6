package app.battle;

/**
 * When a player has lost: with no bases left, with no bases and no units left, or with its flag
 * taken.
 */
public enum DefeatMode {
    BASES, BASES_AND_UNITS, FLAG;

    public static DefeatMode fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : BASES;
    }
}
