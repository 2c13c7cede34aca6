package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import barcode.g_2;

import w4.c_2;

import x4.b_2;

/**
 * Renders an Aztec code for the given contents.
 * Supported hints:
 * <ul>
 * <li>{@link u4.c_2#CHARACTER_SET}: name of the character set used to encode the contents
 * <li>{@link u4.c_2#ERROR_CORRECTION}: {@link Integer} (error correction percentage)
 * <li>{@link u4.c_2#AZTEC_LAYERS}: {@link Integer} (amount of data layers in the Aztec matrix)
 * </ul>
 */
public final class AztecWriter implements g_2 {
	
	/**
	 * Default character set ISO-8859-1 used to encode the data
	 */
	private static final Charset DEFAULT_CHARSET = StandardCharsets.ISO_8859_1;

	/**
	 * Default error correction percentage
	 */
	private static final int DEFAULT_ERROR_CORRECTION = 33;

	/**
	 * Default amount of data layers in the Aztec matrix
	 */
	private static final int DEFAULT_AZTEC_LAYERS = 0;

	@Override
	public b_2 a(String content, u4.a_2 format, int width, int height,
			Map<u4.c_2, ?> hints) {
		Charset charset = DEFAULT_CHARSET;
		int ecc = DEFAULT_ERROR_CORRECTION;
		int layers = DEFAULT_AZTEC_LAYERS;

		if (hints != null) {
			if (hints.containsKey(u4.c_2.CHARACTER_SET)) {
				// Hint values are read through toString, so a Charset object or its name both
				// work; an unknown name makes Charset.forName throw.
				charset = Charset.forName(hints.get(u4.c_2.CHARACTER_SET).toString());
			}
			if (hints.containsKey(u4.c_2.ERROR_CORRECTION)) {
				ecc = Integer.parseInt(hints.get(u4.c_2.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(u4.c_2.AZTEC_LAYERS)) {
				layers = Integer.parseInt(hints.get(u4.c_2.AZTEC_LAYERS).toString());
			}
		}

		return encode(content, format, width, height, charset, ecc, layers);
	}

	private static b_2 encode(String contents,
			u4.a_2 format,
			int width,
			int height,
			Charset charset,
			int eccPercent,
			int layers) {
		// Only the AZTEC format is accepted; anything else, null included, throws before any
		// encoding work.
		if (format != u4.a_2.AZTEC) {
			throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
		}

		w4.a_2 aztecCode = c_2.d(contents.getBytes(charset), eccPercent, layers);
		return render(aztecCode, width, height);
	}

	private static b_2 render(w4.a_2 aztecCode, int width, int height) {
		b_2 input = aztecCode.a();

		if (input == null) {
			throw new IllegalStateException();
		}

		int inputWidth = input.f();
		int inputHeight = input.e();
		// The output is never smaller than the symbol, so a width or height of 0 gives the
		// symbol's own size with a multiple of 1.
		int outputWidth = Math.max(width, inputWidth);
		int outputHeight = Math.max(height, inputHeight);

		// One integer scale for both axes keeps modules square. Example: a 23x23 symbol at 100x80
		// gives multiple min(4, 3) = 3, left padding (100 - 69) / 2 = 15 and top padding (80 - 69)
		// / 2 = 5.
		int multiple = Math.min(outputWidth / inputWidth, outputHeight / inputHeight);
		int leftPadding = (outputWidth - (inputWidth * multiple)) / 2;
		int topPadding = (outputHeight - (inputHeight * multiple)) / 2;

		b_2 output = new b_2(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the bitmap
			for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
				if (input.d(inputX, inputY)) {
					output.h(outputX, outputY, multiple, multiple);
				}
			}
		}

		return output;
	}

}
