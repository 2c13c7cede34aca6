package app.json;

/**
 * One token of JSON text: its type and, for a value, the value.
 */
public class JsonToken {
	public static final int END = -1;
	/** A string, number, true, false or null; value holds it. */
	public static final int VALUE = 0;
	public static final int LEFT_BRACE = 1;
	public static final int RIGHT_BRACE = 2;
	public static final int LEFT_SQUARE = 3;
	public static final int RIGHT_SQUARE = 4;
	public static final int COMMA = 5;
	public static final int COLON = 6;

	public final int type;
	public final Object value;

	public JsonToken(int type, Object value) {
		this.type = type;
		this.value = value;
	}

	@Override
	public String toString() {
		return type == VALUE ? "VALUE(" + value + ")" : "TOKEN(" + type + ")";
	}
}
