/*
 * Callback handed a ValueSupplier of T, to read the value when it chooses.
 */
package app.callback;

public interface ValueReceiver<T> {

    public void receive(ValueSupplier<T> supplier);
}
