package app.widget;

import anim.Drawable2;

/**
 * Steps a selection through a sequence and notifies observers on each change.
 */
public interface SelectionModel<T> {
	Drawable2 getIcon();

	void setWrap(boolean wrap);

	boolean isIndexed();

	boolean isWrap();

	void setSelected(T item);

	void select(int index);

	T getSelected();

	int getSelectedIndex();

	String getText();

	void addListener(ModelObserver<T> observer);

	void next();

	void previous();
}
