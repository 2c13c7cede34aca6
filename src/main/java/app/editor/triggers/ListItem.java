/*
 * Base for a row of the trigger editor list: subclasses supply the wrapped object, the title and
 * the allowed operations, while description, panel and edit default to nothing.
 */
package app.editor.triggers;

import scene.LabelActor;

public abstract class ListItem<T> {
    public abstract T getItem();

    public abstract String getTitle();

    public abstract boolean isEditable();

    public abstract boolean isDeletable();

    public abstract boolean isMovable();

    public String getDescription() {
        return null;
    }

    public LabelActor getPanel() {
        return null;
    }

    public void edit() {
    }
}
