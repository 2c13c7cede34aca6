/*
 * A selection model over a list of items copied from an array, where the selection is an item, not
 * a position. The setSelected method keeps an item only if the list contains an equal one;
 * otherwise it clears the selection, and either way listeners are notified. The next and previous
 * methods find the current item with indexOf and pick its neighbour, wrapping only when isWrap is
 * set. The index-based select and getSelectedIndex always throw, so callers must use the item
 * methods.
 */
package app.widget;

import java.util.ArrayList;

public class ObjectListModel<T> extends AbstractValueModel<T> {
	private T selectedItem;
	private ArrayList<T> items;

	public ObjectListModel(T[] list) {
		setItems(list);
	}

	public ObjectListModel() {
		// An empty list with no selection; next and previous do nothing until items are set.
		items = new ArrayList<>();
	}

	@Override
	public void select(int index) {
		throw new RuntimeException("use setSelectedValue() or use a model from " + NumberListModel.class);
	}

	@Override
	public void setSelected(T data) {
		// The contains check uses equals, but the passed object itself is stored as the selection.
		selectedItem = items.contains(data) ? data : null;
		notifyListeners();
	}

	@Override
	public int getSelectedIndex() {
		throw new RuntimeException("use getSelectedValue() or use a model from " + NumberListModel.class);
	}

	@Override
	public T getSelected() {
		return selectedItem;
	}

	@Override
	public boolean isIndexed() {
		return false;
	}

	public T getItem(int i) {
		return items.get(i);
	}

	public void setItems(T[] items) {
		ArrayList<T> newItems = new ArrayList<T>(items.length);
		boolean oneSelected = false;
		for (T item : items) {
			newItems.add(item);
			// The current selection survives only if the very same object, by identity, is in the
			// new array.
			oneSelected |= selectedItem == item;
		}

		this.items = newItems;

		if (!oneSelected) {
			selectedItem = null;
			// With no match, the first item is selected, so an empty array makes get(0) throw.
			setSelected(newItems.get(0));
		}
	}

	@Override
	public void next() {
		if (items.size() == 0)
			return;

		// A null selection counts as position -1, and both directions then pick the first item.
		int index = selectedItem == null ? -1 : items.indexOf(selectedItem);

		if (isWrap() || index != items.size() - 1) {
			T item;
			if (index == -1) {
				item = items.get(0);
			} else if (index == items.size() - 1) {
				// This branch is reached only with wrap on, and it wraps from the last item to the
				// first.
				item = items.get(0);
			} else {
				item = items.get((index + 1) % items.size());
			}

			setSelected(item);
		}
	}

	public int size() {
		return items.size();
	}

	/** Same as size. */
	public int getCount() {
		return size();
	}

	@Override
	public void previous() {
		if (items.size() == 0)
			return;

		int index = selectedItem == null ? -1 : items.indexOf(selectedItem);

		if (isWrap() || index != 0) {
			T item;
			if (index == -1) {
				item = items.get(0);
			} else if (index == 0) {
				// With wrap on, the first item steps back to the last.
				item = items.get(items.size() - 1);
			} else {
				item = items.get(index - 1);
			}

			setSelected(item);
		}
	}
}
