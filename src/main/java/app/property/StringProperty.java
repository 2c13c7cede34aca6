package app.property;

import calnenix.menu.GameListScene;

public abstract class StringProperty extends TextEditorProperty<String> {

    public StringProperty(String title) {
        super(title);
    }

    @Override
    protected void setFromText(GameListScene owner, String value) {
        // No typed value is kept; the label shows the text, and onValueChanged gets it raw.
        label = value;
        onValueChanged(value);
        owner.refreshLayout();
    }
}
