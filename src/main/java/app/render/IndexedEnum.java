package app.render;

/**
 * An enumeration constant that is sent as its index (ordinal).
 */
public class IndexedEnum extends EnumBase implements Encodable {

    public IndexedEnum(String name, int ordinal) {
        super(name, ordinal);
    }

    @Override
    public int getCode() {
        return getOrdinal();
    }
}
