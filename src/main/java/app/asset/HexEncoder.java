/*
 * Turns bytes into hex text, two digits per byte with the high nibble first, appending to a
 * builder whose capacity is grown beforehand.
 */
package app.asset;

public class HexEncoder {
	private static volatile char[] hexDigits;
	public static boolean uppercase;
	
	public static String encode(byte[] data) {
		StringBuilder result = new StringBuilder(data.length << 1);
		appendHex(data, result);
		return result.toString();
	}

	public static void appendHex(byte[] data, StringBuilder result) {
		result.ensureCapacity(result.length() + (data.length << 1));
		
		// the digit table is built once, with the case chosen at that time
		if (hexDigits == null) {
			char[] digits = new char[16];
			for (int x = 0; x < 10; x++) digits[x] = (char)('0' + x);
			int base = uppercase ? 'A' : 'a';
			for (int x = 10; x < 16; x++) digits[x] = (char)(base + x - 10);
			hexDigits = digits;
		}
		
		for (int i = 0; i < data.length; i++) {
			// Masking drops the sign, so the byte -81 (0xAF) yields digit indexes 10 and 15.
			int b = (data[i] & 240) >> 4;
			result.append(hexDigits[b]);
			b = data[i] & 15;
			result.append(hexDigits[b]);
		}
	}
}
