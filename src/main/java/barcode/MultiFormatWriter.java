package barcode;

import datamatrix.DataMatrixWriter;

import encoding.AztecWriter;

import java.util.Map;

import linear.CodabarWriter;
import linear.Code128Writer;
import linear.Code39Writer;
import linear.Code93Writer;
import linear.Ean13Writer;
import linear.Ean8Writer;
import linear.ItfWriter;
import linear.UpcAWriter;
import linear.UpcEWriter;

import matrix.BitMatrix;

import pdf417.Pdf417Writer;

import qrcode.QrCodeWriter;

/**
 * Picks a writer by format and builds a new one on every call, so no writer state carries over
 * from one encode to the next.
 */
public final class MultiFormatWriter implements BarcodeWriter {
   @Override
   public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
      switch (format) {
         case EAN_8:
            return new Ean8Writer().encode(contents, format, width, height, hints);
         case EAN_13:
            return new Ean13Writer().encode(contents, format, width, height, hints);
         case UPC_A:
            return new UpcAWriter().encode(contents, format, width, height, hints);
         case QR_CODE:
            return new QrCodeWriter().encode(contents, format, width, height, hints);
         case CODE_39:
            return new Code39Writer().encode(contents, format, width, height, hints);
         case CODE_93:
            return new Code93Writer().encode(contents, format, width, height, hints);
         case CODE_128:
            return new Code128Writer().encode(contents, format, width, height, hints);
         case ITF:
            return new ItfWriter().encode(contents, format, width, height, hints);
         case PDF_417:
            return new Pdf417Writer().encode(contents, format, width, height, hints);
         case CODABAR:
            return new CodabarWriter().encode(contents, format, width, height, hints);
         case DATA_MATRIX:
            return new DataMatrixWriter().encode(contents, format, width, height, hints);
         case AZTEC:
            return new AztecWriter().encode(contents, format, width, height, hints);
         case UPC_E:
            return new UpcEWriter().encode(contents, format, width, height, hints);
         // Any format without a case lands here. This is an unchecked exception, not
         // WriterException, so a catch of WriterException alone will not handle it.
         default:
            throw new IllegalArgumentException("No encoder available for format " + format);
      }
   }
}
