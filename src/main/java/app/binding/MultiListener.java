/*
 * Fans one change notification out to several listeners, kept in insertion order with duplicates
 * refused.
 */
package app.binding;

import java.util.ArrayList;

public class MultiListener implements Listener {
   private ArrayList<Listener> listeners = new ArrayList<Listener>(2);

   MultiListener(Listener a, Listener b) {
      this.listeners.add(a);
      this.listeners.add(b);
   }

   void addListener(Listener listener) {
      // Duplicates are found with equals, so a listener added twice is notified once.
      if (!this.listeners.contains(listener)) {
         this.listeners.add(listener);
      }

   }

   Listener getListener(int i) {
      return this.listeners.get(i);
   }

   boolean removeListener(Listener listener) {
      return this.listeners.remove(listener);
   }

   int getListenerCount() {
      return this.listeners.size();
   }

   // iterates backwards and re-checks the size, since listeners may remove themselves while notified
   @Override
   public void onChanged(Event property) {
      for(int i = this.listeners.size() - 1; i >= 0; --i) {
         // Example: with A, B, C, if C removes itself and A when notified, only B is left; index 1
         // is then past the end and skipped, and index 0 now holds B, which is still notified.
         Listener listener = i < this.listeners.size() ? this.listeners.get(i) : null;
         if (listener != null) {
            listener.onChanged(property);
         }
      }

   }

   @Override
   public String toString() {
      return "MultiListener{listeners.size=" + (this.listeners != null ? this.listeners.size() : 0) + '}';
   }
}
