/*
 * Converts between bytes and standard Base64 text with '+', '/' and '=' padding. The lookup tables
 * and a four-character output buffer are built lazily on first use and kept in static fields
 * shared by every call. Decoding skips characters outside the alphabet and returns its input
 * unchanged when the remaining symbols do not form whole groups of four.
 */
package app.asset;

public class Base64Codec {
	private static byte[] encodeTable;
	private static byte[] decodeTable;
	private static char[] charBuffer;

	public static byte[] decode(String input) {
		return decodeBytes(input.getBytes());
	}

	public static byte[] decodeBytes(byte[] data) {
		if (decodeTable == null) {
			// Maps A-Z to 0-25, a-z to 26-51, digits to 52-61, '+' and '/' to 62 and 63, '=' to 0
			// and everything else to -1; lookups mask each byte to seven bits.
			decodeTable = new byte[128];
			for (int x = 0; x < 128; x++) {
				byte b;
				if (x >= 65 && x <= 90) {
					b = (byte) (x - 65);
				} else if (x >= 97 && x <= 122) {
					b = (byte) (x - 97 + 26);
				} else if (x < 48 || x > 57) {
					b = -1;
				} else {
					b = (byte) (x - 48 + 52);
				}
				decodeTable[x] = b;
			}
			decodeTable[61] = 0;
			decodeTable[43] = 62;
			decodeTable[47] = 63;
		}
		
		int dataLength = data.length;
		int countInvalidChars = 0;
		for (int i = 0; i < dataLength; i++) {
			if (decodeTable[data[i] & 127] < 0) countInvalidChars++;
		}
		
		int validLength = dataLength - countInvalidChars;
		
		// input that is not a whole number of 4-symbol groups is returned unchanged
		if (validLength % 4 != 0) {
			return data;
		} else {
			// count '=' padding from the end until a symbol with a non-zero value
			int countEquals = 0;
			int i = dataLength;
			while (i > 1) {
				byte c = data[--i];
				if (decodeTable[c & 127] > 0) {
					break;
				}
				if (c == 61) {
					countEquals++;
				}
			}
			// Example: "TWE=" has 4 valid symbols and one '=', so 4*6/8 - 1 = 2 bytes; T, W, E and
			// '=' give 19, 22, 4 and 0, which pack into the bytes 77 and 97.
			int bytes = (validLength * 6 >> 3) - countEquals;
			byte[] out = new byte[bytes];
			int inIdx = 0;
			int outIdx = 0;

			while (outIdx < bytes) {
				int num = 0;
				int iOut4 = 0;

				while (iOut4 < 4) {
					int save = decodeTable[data[inIdx++] & 127];
					if (save >= 0) {
						num |= save << 18 - (iOut4 * 6);
					} else {
						// A skipped character does not use up one of the four slots, so the group
						// keeps reading until four alphabet symbols are found.
						iOut4--;
					}

					iOut4++;
				}

				out[outIdx++] = (byte) (num >> 16);
				// Only as many bytes as the padding allows are written from the final group.
				if (outIdx < bytes) {
					out[outIdx++] = (byte) (num >> 8);
					if (outIdx < bytes) {
						out[outIdx++] = (byte) num;
					}
				}
			}
			return out;
		}
	}

	public static String encode(String data) {
		byte[] input;
		try {
			input = data.getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			input = data.getBytes();
		}
		return encodeToString(input);
	}

	public static String encodeToString(byte[] data) {
		// Four characters for every started group of three bytes: 5 bytes give 2 groups, so 8
		// characters.
		int blocks = (data.length - 1) / 3 + 1 << 2;
		StringBuilder result = new StringBuilder(blocks);
		encodeTo(data, result);
		return result.toString();
	}

	public static void encodeTo(byte[] data, StringBuilder result) {
		
		int length = data.length;
		
		if(length == 0)
			return;
		
		int bytesSize = (length - 1) / 3 + 1 << 2;
		result.ensureCapacity(result.length() + bytesSize);
		
		final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		if (encodeTable == null) {
			encodeTable = new byte[64];
			for (int x = 0; x < 64; x++) {
				encodeTable[x] = (byte)alphabet.charAt(x);
			}
		}
		
		if (charBuffer == null) {
			charBuffer = new char[4];
		}
		
		int i = 0;
		int j = length / 3 * 3;

		while (i < j) {
			int a = data[i++] & 255;
			a <<= 8;
			a |= data[i++] & 255;
			a <<= 8;
			a |= data[i++] & 255;
			charBuffer[0] = (char) encodeTable[a >>> 18 & 0x3F];
			charBuffer[1] = (char) encodeTable[a >>> 12 & 0x3F];
			charBuffer[2] = (char) encodeTable[a >>> 6 & 0x3F];
			charBuffer[3] = (char) encodeTable[a & 0x3F];
			result.append(charBuffer);
		}
		
		int left = length - j;
		if (left > 0) {
			// One or two trailing bytes are shifted so their bits line up with six-bit fields: for
			// 77 and 97, a is 79236, giving 19, 22 and 4, then a single '='.
			int a = (data[j] & 255) << 10;
			if (left == 2) {
				a |= (data[length - 1] & 255) << 2;
			}
			charBuffer[0] = (char) encodeTable[a >> 12];
			charBuffer[1] = (char) encodeTable[a >>> 6 & 0x3F];
			charBuffer[2] = left == 2 ? (char) encodeTable[a & 0x3F] : 61;
			charBuffer[3] = 61;
			result.append(charBuffer);
		}
	}
}
