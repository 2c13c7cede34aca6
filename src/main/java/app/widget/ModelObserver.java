/*
 * Single-method observer given the changed value, registered through ListModel.addObserver.
 */
package app.widget;

public interface ModelObserver<T> {

	void onChanged(T changed);

}
