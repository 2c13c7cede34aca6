/*
 * Parses typed text with Integer.valueOf. Text that is not a number or is out of int range shows a
 * message and keeps the old value, and the layout is refreshed either way.
 */
package app.property;

import calnenix.menu.GameListScene;
import calnenix.scene.dialog.DialogScene;

public abstract class IntegerProperty extends TextEditorProperty<Integer> {

    public IntegerProperty(String title, Integer value) {
        super(title, value);
    }

    @Override
    protected void setFromText(GameListScene owner, String value) {
        try {
            typedValue = Integer.valueOf(value);
            this.value = formatValue(typedValue);
            onValueChanged(typedValue);
        } catch (Exception ex) {
            DialogScene.showMessage("Incorrect format: '" + value + "' is not a number");
        }
        owner.refreshLayout();
    }
}
