package app.json;

/**
 * JSON that does not parse: where (a character offset, -1 when unknown), what kind of error
 * (1 an unexpected token, 2 a failed read) and the token or exception that caused it.
 */
public class JsonException extends Exception {
	public static final int ERROR_UNEXPECTED_TOKEN = 1;
	public static final int ERROR_UNEXPECTED_EXCEPTION = 2;
	public static final int ERROR_UNEXPECTED_CHAR = 3;

	private final int position;
	private final int errorType;
	private final Object unexpected;

	public JsonException(int position, int errorType, Object unexpected) {
		super("JSON error " + errorType + " at " + position + ": " + unexpected);
		this.position = position;
		this.errorType = errorType;
		this.unexpected = unexpected;
	}

	public int getPosition() {
		return position;
	}

	public int getErrorType() {
		return errorType;
	}

	public Object getUnexpected() {
		return unexpected;
	}
}
