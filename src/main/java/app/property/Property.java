/*
 * Base for menu entries that edit one setting. Most subclasses store the new typedValue, rebuild
 * value through formatValue and then call onValueChanged. A non-editable entry still reports
 * isEnabled as true and marks its text with a prefix, while activation shows an error instead of
 * editing.
 */
package app.property;

import calnenix.menu.MenuItem;
import calnenix.scene.dialog.DialogScene;

/**
 * Menu entry for an editable setting. typedValue holds the typed value, and value holds its display
 * text from formatValue.
 */
public abstract class Property<T> extends MenuItem {

    private boolean editable = true;

    public boolean useRawText;

    public T typedValue;

    /**
     * Creates a new instance of Property
     */
    public Property(String title, T value) {
        super(title, "", null, null);
        // formatValue runs here before any subclass constructor body, so overrides cannot rely on
        // their own fields being set up yet.
        this.value = formatValue(value);
        this.typedValue = value;
    }
    
    /**
     * Text-only form: typedValue and value are left unset, and useRawText makes the editor start
     * empty.
     */
    public Property(String title) {
        super(title, null, null);
        useRawText = true;
    }

    @Override
    public boolean hasNoLabel() {
        return false;
    }

    /**
     * Never disable property editor.
     */
    @Override
    public final boolean isEnabled() {
        return true;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * The display text is rebuilt on change because formatValue adds or drops the marker prefix
     * depending on editability.
     */
    public void setEditable(boolean editable) {
        if (this.editable != editable) {
            this.editable = editable;
            this.value = formatValue(typedValue);
        }
    }

    protected void showNotEditableError() {
        DialogScene.showMessage("This property is not editable");
    }

    public String formatValue(T value) {
        String str = value == null ? "" : value.toString();
        if (!editable) {
            str = "\u2844 " + str;
        }
        return str;
    }

    protected abstract void onValueChanged(T value);

    @Override
    public String toString() {
        return label;
    }
}
