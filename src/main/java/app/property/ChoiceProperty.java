package app.property;

import java.util.Arrays;

import calnenix.menu.GameListScene;

public abstract class ChoiceProperty<T> extends Property<T> {

    private final T[] choices;

    public ChoiceProperty(String title, T value, T[] choices) {
        super(title, value);
        this.choices = choices;
    }

    @Override
    public void activate(GameListScene owner) {
        if (!isEditable()) {
            showNotEditableError();
            return;
        }
        // The current value is looked up by equality, so choices may be in display order. The
        // next choice wraps around; for example, index 2 of 3 goes to 3 % 3 = 0.
        int nextIndex = Arrays.asList(choices).indexOf(typedValue) + 1;
        typedValue = choices[nextIndex % choices.length];
        value = formatValue(typedValue);
        onValueChanged(typedValue);
        owner.refreshLayout();
    }
}
