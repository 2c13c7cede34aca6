package barcode;

public final class CachedStacklessException extends StacklessException {
   private static final CachedStacklessException INSTANCE = new CachedStacklessException();

   static {
      // Set explicitly, so the shared instance reports an empty trace.
      INSTANCE.setStackTrace(emptyStackTrace);
   }

   private CachedStacklessException() {
   }

   // Shared instance, except under Surefire where each call gets a fresh one.
   public static CachedStacklessException getInstance() {
      return inSurefireTestRun ? new CachedStacklessException() : INSTANCE;
   }
}
