package barcode;

import java.util.Map;

import matrix.BitMatrix;

public interface BarcodeWriter {
   /**
    * Failures to encode the contents surface as the checked WriterException.
    */
   BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException;
}
