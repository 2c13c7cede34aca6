/*
 * Routes an encode request to the zxing writer for the chosen barcode format. encode first copies
 * the caller's hints into a map keyed by zxing's own hint type, then encodeWith picks a writer by
 * format and runs it. zxing's checked failures come back wrapped in this package's
 * WriterException. No state is kept between calls: every call builds a fresh writer and a fresh
 * hint map.
 */
package barcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import com.google.zxing.oned.CodaBarWriter;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.Code93Writer;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.oned.EAN8Writer;
import com.google.zxing.oned.ITFWriter;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.oned.UPCEWriter;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public final class MultiFormatWriter implements BarcodeWriter {
   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
      // Only zxing's checked WriterException is wrapped; an IllegalArgumentException for an
      // unsupported format or an unknown hint name passes through unchanged.
      try {
         return encodeWith(contents, format, width, height, zxingHints(hints));
      } catch (com.google.zxing.WriterException e) {
         throw new WriterException(e);
      }
   }

   /**
    * The same hints under zxing's keys, which carry the same names.
    */
   private static Map<com.google.zxing.EncodeHintType, Object> zxingHints(Map<EncodeHintType, ?> hints) {
      // A null hints argument yields an empty map, so the zxing writers always receive a non-null
      // map.
      Map<com.google.zxing.EncodeHintType, Object> result = new EnumMap<>(com.google.zxing.EncodeHintType.class);
      if (hints != null) {
         for (Map.Entry<EncodeHintType, ?> entry : hints.entrySet()) {
            // valueOf matches by constant name and throws IllegalArgumentException if zxing has no
            // key of that name; the values are passed on untouched.
            result.put(com.google.zxing.EncodeHintType.valueOf(entry.getKey().name()), entry.getValue());
         }
      }
      return result;
   }

   private static BitMatrix encodeWith(String contents, BarcodeFormat format, int width, int height,
         Map<com.google.zxing.EncodeHintType, Object> hints) throws com.google.zxing.WriterException {
      // A null format makes the switch throw NullPointerException before any writer is chosen, and
      // any format not listed below reaches the default branch.
      switch (format) {
         case EAN_8:
            return new EAN8Writer().encode(contents, format, width, height, hints);
         case EAN_13:
            return new EAN13Writer().encode(contents, format, width, height, hints);
         case UPC_A:
            return new UPCAWriter().encode(contents, format, width, height, hints);
         case QR_CODE:
            return new QRCodeWriter().encode(contents, format, width, height, hints);
         case CODE_39:
            return new Code39Writer().encode(contents, format, width, height, hints);
         case CODE_93:
            return new Code93Writer().encode(contents, format, width, height, hints);
         case CODE_128:
            return new Code128Writer().encode(contents, format, width, height, hints);
         case ITF:
            return new ITFWriter().encode(contents, format, width, height, hints);
         case PDF_417:
            return new PDF417Writer().encode(contents, format, width, height, hints);
         case CODABAR:
            return new CodaBarWriter().encode(contents, format, width, height, hints);
         case DATA_MATRIX:
            return new DataMatrixWriter().encode(contents, format, width, height, hints);
         case AZTEC:
            return new AztecWriter().encode(contents, format, width, height, hints);
         case UPC_E:
            return new UPCEWriter().encode(contents, format, width, height, hints);
         default:
            throw new IllegalArgumentException("No encoder available for format " + format);
      }
   }
}
