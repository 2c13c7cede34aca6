package app.render;

/**
 * Base of the enumeration classes written as constants: a name and an ordinal.
 */
public class EnumBase {
    private final String name;
    private final int ordinal;

    public EnumBase(String name, int ordinal) {
        this.name = name;
        this.ordinal = ordinal;
    }

    public final String getName() {
        return name;
    }

    public final int getOrdinal() {
        return ordinal;
    }

    @Override
    public String toString() {
        return name;
    }
}
