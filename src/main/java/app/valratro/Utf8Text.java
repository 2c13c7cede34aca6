package app.valratro;

import java.io.UnsupportedEncodingException;

/**
 * UTF-8 byte/string helpers that fall back to the JVM default charset when
 * UTF-8 is not supported.
 */
public class Utf8Text {

	/** Decodes {@code bytes} as UTF-8, falling back to the JVM default charset. */
	public static String fromBytes(byte[] bytes) {
		return fromBytes(bytes, 0, bytes.length);
	}

	/**
	 * Decodes length bytes from offset, with the same fallback as fromBytes(byte[]), so callers
	 * never handle the checked encoding exception.
	 */
	public static String fromBytes(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return new String(bytes, offset, length);
		}
	}

	/** Encodes {@code s} as UTF-8, falling back to the JVM default charset. */
	public static byte[] toBytes(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}

}
