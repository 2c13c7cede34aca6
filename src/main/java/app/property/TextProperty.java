package app.property;

import calnenix.menu.GameListScene;

public abstract class TextProperty extends TextEditorProperty<String> {

    public TextProperty(String title, String value) {
        super(title, value);
    }

    @Override
    protected void setFromText(GameListScene owner, String value) {
        // value2 keeps the raw text, and value adds the non-editable marker if needed.
        value2 = value;
        this.value = formatValue(value);
        onValueChanged(value2);
        owner.refreshLayout();
    }
}
