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

	/** The selected number of a numeric model; same as getSelectedIndex. */
	default int getValue() {
		return getSelectedIndex();
	}

	/** The selected number as a float. */
	default float getFloat() {
		return getSelectedIndex();
	}

	/** Same as select. */
	default void setValue(int value) {
		select(value);
	}

	/** Same as select. */
	default void setSelectedIndex(int index) {
		select(index);
	}

	/** Selects the entry equal to text, in a model of texts. */
	@SuppressWarnings("unchecked")
	default void setText(String text) {
		setSelected((T) text);
	}

	/** Same as setWrap. */
	default void setWrapping(boolean wrap) {
		setWrap(wrap);
	}

	/** Same as addListener. */
	default void addObserver(ModelObserver<T> observer) {
		addListener(observer);
	}
}
