/*
 * Source of a value of type T, obtained by calling get().
 */
package app.callback;

public interface ValueSupplier<T> {

    T get();
}
