package app.property;

import calnenix.menu.GameListScene;

public abstract class TextProperty extends TextEditorProperty<String> {

    public TextProperty(String title, String value) {
        super(title, value);
    }

    @Override
    protected void setFromText(GameListScene owner, String value) {
        // typedValue keeps the raw text, and value adds the non-editable marker if needed.
        typedValue = value;
        this.value = formatValue(value);
        onValueChanged(typedValue);
        owner.refreshLayout();
    }
}
