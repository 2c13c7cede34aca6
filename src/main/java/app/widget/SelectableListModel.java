/*
 * List-backed selection model: items is a public list and the selection is an index, with -1
 * meaning none. Changing the index through setSelectedIndex or any of the select-style aliases
 * notifies observers with the selected item, but only when the index actually differs. Editing
 * items directly notifies nobody.
 */
package app.widget;

import java.util.ArrayList;

public class SelectableListModel<T> implements ListModel<T> {
    private ArrayList<ModelObserver<T>> listeners;
    public final ArrayList<T> items = new ArrayList();
    /**
     * Never checked against the list size; getSelected maps any out-of-range value to null.
     */
    private int selectedIndex = -1;

    public SelectableListModel() {
        this.listeners = new ArrayList(4);
    }

    @Override
    public void addObserver(ModelObserver<T> handler) {
        if (!this.listeners.contains(handler)) {
            this.listeners.add(handler);
        }
    }

    @Override
    public void detach() {
        // Drops every observer; the items and the selection stay as they are.
        this.listeners.clear();
    }

    @Override
    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    @Override
    public void setSelectedIndex(int index) {
        // Calls with the current index are ignored, so observers see each change once.
        if (this.selectedIndex != index) {
            this.selectedIndex = index;
            notifyListeners();
        }
    }

    public void clearSelection() {
        setSelectedIndex(-1);
    }

    protected void notifyListeners() {
        Object selection = getSelected();
        for (int i = 0; i < this.listeners.size(); i++) {
            ((ModelObserver) this.listeners.get(i)).onChanged(selection);
        }
    }

    public T getSelected() {
        if (this.selectedIndex < 0 || this.selectedIndex >= size()) {
            return null;
        }
        return this.items.get(this.selectedIndex);
    }

    @Override
    public T get(int index) {
        return this.items.get(index);
    }

    public void select(T sprite) {
        // An item that is not in the list makes indexOf return -1, so selecting it clears the
        // selection just as passing null does.
        setSelectedIndex(sprite == null ? -1 : this.items.indexOf(sprite));
    }

    /** Same as select. */
    public void set(T item) {
        select(item);
    }

    /** Same as select: selects the item again after the list was rebuilt. */
    public void restoreSelection(T item) {
        select(item);
    }

    /** Same as getSelected. */
    public T getSelection() {
        return getSelected();
    }

    /** Same as setSelectedIndex. */
    public void selectAt(int index) {
        setSelectedIndex(index);
    }

    @Override
    public int size() {
        return this.items.size();
    }

    @Override
    public String toString() {
        return "ArrayListSpriteModel{list.size=" + this.items.size() + ", selectedIndex=" + this.selectedIndex + ", listeners.size=" + this.listeners.size() + '}';
    }
}
