/*
 * Declares one test that says whether a given value of type T is accepted.
 */
package app.widget;

public interface Filter<T> {
	public boolean accepts(T data);
}
