package values;

/**
 * Stand-in for the attribution SDK's build values, which are read by reflection.
 */
public final class StaticValues {
    private static final String a = "6.15.1";

    private StaticValues() {
    }
}
