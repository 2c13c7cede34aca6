/*
 * Checked barcode encoding failure; MultiFormatWriter wraps zxing's encoding exception as its
 * cause.
 */
package barcode;

public final class WriterException extends Exception {
   public WriterException() {
   }

   public WriterException(String message) {
      super(message);
   }

   public WriterException(Throwable cause) {
      super(cause);
   }
}
