/*
 * Contract for turning text into a barcode bit matrix of a requested format and size.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

public interface BarcodeWriter {
   BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException;
}
