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
        // binarySearch needs choices sorted in natural order, with the current value present. The
        // next choice wraps around; for example, index 2 of 3 goes to 3 % 3 = 0.
        int nextIndex = Arrays.binarySearch(choices, value2) + 1;
        value2 = choices[nextIndex % choices.length];
        value = formatValue(value2);
        onValueChanged(value2);
        owner.refreshLayout();
    }
}
