package game.rule;

/**
 * How a condition compares a value it reads from the game with the value it stores. Conditions
 * save the ordinal, so the order of the constants is part of the saved format.
 */
public enum Comparison {
    LESS_THAN("<"),
    EQUALS("="),
    NOT_EQUALS("!="),
    MORE_OR_EQUAL(">="),
    MORE_THAN(">");

    /**
     * The labels in declaration order, as the editor's comparison spinners list them.
     */
    public static final String[] LABELS;

    static {
        Comparison[] values = values();
        LABELS = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            LABELS[i] = values[i].label;
        }
    }

    private final String label;

    Comparison(String label) {
        this.label = label;
    }

    /**
     * Returns the comparison whose label is given, or null when none has it.
     */
    public static Comparison fromLabel(String label) {
        for (Comparison comparison : values()) {
            if (comparison.label.equals(label)) {
                return comparison;
            }
        }
        return null;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Compares the game's value (the first operand) with the stored one.
     */
    public boolean test(int value, int stored) {
        switch (this) {
            case LESS_THAN:
                return value < stored;
            case EQUALS:
                return value == stored;
            case NOT_EQUALS:
                return value != stored;
            case MORE_OR_EQUAL:
                return value >= stored;
            default:
                return value > stored;
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
