/*
 * Base for single-value selection models. Observers are held without duplicates, and
 * notifyListeners hands each one the current getSelected() value in the order they were added.
 * getText turns a null selection into an empty string, and the wrap flag, kept in the field named
 * enabled, starts true.
 */
package app.widget;

import anim.Drawable2;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class AbstractValueModel<T> implements SelectionModel<T> {
    private ArrayList<ModelObserver<T>> listeners = new ArrayList();
    private boolean enabled = true;

    @Override
    public void addListener(ModelObserver<T> handler) {
        if (!this.listeners.contains(handler)) {
            this.listeners.add(handler);
        }
    }

    @Override
    public String getText() {
        Object v = getSelected();
        return v == null ? "" : v.toString();
    }

    @Override
    public Drawable2 getIcon() {
        return null;
    }

    @Override
    public void setWrap(boolean value) {
        this.enabled = value;
    }

    @Override
    public boolean isWrap() {
        return this.enabled;
    }

    protected void notifyListeners() {
        // Nothing in this class calls this; subclasses call it after their selection changes.
        Object selection = getSelected();
        Iterator it = this.listeners.iterator();
        while (it.hasNext()) {
            ((ModelObserver) it.next()).onChanged(selection);
        }
    }
}
