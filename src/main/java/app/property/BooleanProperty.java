/*
 * Toggles a yes/no setting on activation. A non-editable property shows an error instead;
 * otherwise the flag flips, its "Yes"/"No" text is rebuilt, the subclass is notified and the
 * owning list is laid out again.
 */
package app.property;

import calnenix.menu.GameListScene;

public abstract class BooleanProperty extends Property<Boolean> {

    public BooleanProperty(String title, boolean value) {
        super(title, value);
    }

    @Override
    public void activate(GameListScene owner) {
        if (!isEditable()) {
            showNotEditableError();
            return;
        }
        typedValue = !typedValue;
        value = formatValue(typedValue);
        onValueChanged(typedValue);
        owner.refreshLayout();
    }

    @Override
    public String formatValue(Boolean value) {
        String str = value == null || !value ? "No" : "Yes";
        if (!isEditable()) {
            str = "\u2844 " + str;
        }
        return str;
    }
}
