package app.binding;

/**
 * Told when a property's value changes.
 */
public interface Listener {
   void onChanged(Event property);
}
