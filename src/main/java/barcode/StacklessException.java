/*
 * Base for exceptions that record no stack trace, sharing a Surefire test-run flag and an empty
 * trace array with subclasses.
 */
package barcode;

public abstract class StacklessException extends Exception {
   protected static final boolean inSurefireTestRun = System.getProperty("surefire.test.class.path") != null;
   protected static final StackTraceElement[] emptyStackTrace = new StackTraceElement[0];

   StacklessException() {
   }

   // Skips capturing a stack trace.
   @Override
   public final synchronized Throwable fillInStackTrace() {
      return null;
   }
}
