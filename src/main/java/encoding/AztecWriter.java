package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import barcode.BarcodeWriter;
import barcode.EncodeHintType;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.encoder.AztecCode;
import com.google.zxing.aztec.encoder.Encoder;
import com.google.zxing.common.BitMatrix;

/**
 * Renders an Aztec code for the given contents.
 * Supported hints:
 * <ul>
 * <li>{@link EncodeHintType#CHARACTER_SET}: name of the character set used to encode the contents
 * <li>{@link EncodeHintType#ERROR_CORRECTION}: {@link Integer} (error correction percentage)
 * <li>{@link EncodeHintType#AZTEC_LAYERS}: {@link Integer} (amount of data layers in the Aztec matrix)
 * </ul>
 */
public final class AztecWriter implements BarcodeWriter {
	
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
	public BitMatrix encode(String content, BarcodeFormat format, int width, int height,
			Map<EncodeHintType, ?> hints) {
		Charset charset = DEFAULT_CHARSET;
		int ecc = DEFAULT_ERROR_CORRECTION;
		int layers = DEFAULT_AZTEC_LAYERS;

		if (hints != null) {
			if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
				// Hint values are read through toString, so a Charset object or its name both
				// work; an unknown name makes Charset.forName throw.
				charset = Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString());
			}
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				ecc = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.AZTEC_LAYERS)) {
				layers = Integer.parseInt(hints.get(EncodeHintType.AZTEC_LAYERS).toString());
			}
		}

		return encode(content, format, width, height, charset, ecc, layers);
	}

	private static BitMatrix encode(String contents,
			BarcodeFormat format,
			int width,
			int height,
			Charset charset,
			int eccPercent,
			int layers) {
		// Only the AZTEC format is accepted; anything else, null included, throws before any
		// encoding work.
		if (format != BarcodeFormat.AZTEC) {
			throw new IllegalArgumentException("Can only encode AZTEC, but got " + format);
		}

		AztecCode aztecCode = Encoder.encode(contents.getBytes(charset), eccPercent, layers);
		return render(aztecCode, width, height);
	}

	private static BitMatrix render(AztecCode aztecCode, int width, int height) {
		BitMatrix input = aztecCode.getMatrix();

		if (input == null) {
			throw new IllegalStateException();
		}

		int inputWidth = input.getWidth();
		int inputHeight = input.getHeight();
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

		BitMatrix output = new BitMatrix(outputWidth, outputHeight);

		for (int inputY = 0, outputY = topPadding; inputY < inputHeight; inputY++, outputY += multiple) {
			// Write the contents of this row of the bitmap
			for (int inputX = 0, outputX = leftPadding; inputX < inputWidth; inputX++, outputX += multiple) {
				if (input.get(inputX, inputY)) {
					output.setRegion(outputX, outputY, multiple, multiple);
				}
			}
		}

		return output;
	}

}
