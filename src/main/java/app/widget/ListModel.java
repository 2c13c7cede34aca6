/*
 * Indexed, observable row source with one selected index and detach.
 */
package app.widget;

public interface ListModel<T> {

	T get(int row);

	int getSelectedIndex();

	void setSelectedIndex(int selectedIndex);

	void detach();

	int size();

	void addObserver(ModelObserver<T> observer);

}
