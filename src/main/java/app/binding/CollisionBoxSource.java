package app.binding;

/**
 * A widget that listens to its own bounds properties (x, y, width, height) to keep its touch box
 * up to date.
 */
public interface CollisionBoxSource extends Listener {
   void onPropertyChanged(Event property);

   @Override
   default void onChanged(Event property) {
      this.onPropertyChanged(property);
   }
}
