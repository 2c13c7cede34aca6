/*
 * A one-method true-or-false test on a value of type T.
 */
package app.shop;

public interface Predicate<T> {
	boolean test(T input);
}
