/*
 * Listener given the model; VirtualList calls it after rebuilding rows.
 */
package app.widget;

public interface ModelListener<T> {

	void onModelChanged(T model);

}
