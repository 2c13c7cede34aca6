/*
 * Shared base for constraint dialogs whose constraint can repeat. A checkbox turns recurrence on,
 * a sign button and a spinner give a signed interval, and a second checkbox with its own spinner
 * sets a stop interval. Subclasses must call buildControls with the spinner ranges and the label
 * text before syncFromModel or applyChanges run, because those methods read the widgets it
 * creates. The recurrence and stop rows are inserted into or removed from the content panel as the
 * recurring checkbox changes. applyChanges folds the sign and both checkboxes into the
 * constraint's interval and stop interval.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.Constraint;

import app.layout.HorizontalStack;
import app.layout.VerticalStack;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.Spinner;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;

public abstract class EditRecurringConstraintDialogScene extends EditActionOrConstraintDialogScene {

    /**
     * Set to true by bindConstraint and read only in buildControls, where it attaches the sign
     * button.
     */
    private boolean checked;
    private IconTextButton recurringCheckbox, stopCheckbox;
    private Widget recurringPanel, recurringRowPanel, stopPanel;
    private IconTextButton signButton;
    private Spinner intervalField, stopIntervalField;

    private Constraint constraint;

    /**
     * negative keeps the interval's sign on its own because the spinner holds only the magnitude;
     * it starts from the bound constraint and flips with the sign button.
     */
    private final String plusSign = "+", minusSign = "-";
    private boolean negative = false;

    public EditRecurringConstraintDialogScene(Constraint constraint, int title, int help) {
        super(title, help);
        bindConstraint(constraint);
        setForceScroll(true);
    }

    /**
     * Each panel is inserted after the one before it, so the order is recurring checkbox, interval
     * panel, stop checkbox, stop panel; removal takes out the same three. relayoutNow is false
     * during construction, so no layout is requested at that point.
     */
    private void setRecurringEnabled(boolean enabled, boolean relayoutNow) {
        if (enabled) {
            contentPanel.insertChildAfter(recurringPanel, recurringCheckbox);
            contentPanel.insertChildAfter(stopCheckbox, recurringPanel);
            contentPanel.insertChildAfter(stopPanel, stopCheckbox);
        } else {
            contentPanel.removeChild(recurringPanel);
            contentPanel.removeChild(stopCheckbox);
            contentPanel.removeChild(stopPanel);
        }
        if (relayoutNow) {
            invalidateLayout();
        }
    }

    private void bindConstraint(Constraint constraint) {
        this.constraint = constraint;
        checked = true;
        negative = constraint.getInterval() < 0;
    }

    @Override
    void applyChanges() {
        // Applies the sign to the spinner value, so 5 with the minus sign gives -5. When the
        // recurring box is unchecked, 0 is stored whatever the spinner shows.
        final int interval = (negative ? -1 : +1) * intervalField.getModel().getValue();
        constraint.setInterval(!recurringCheckbox.isSelected() ? 0 : interval);
        if (stopCheckbox.isSelected()) {
            constraint.setStopInterval(stopIntervalField.getModel().getValue());
        } else {
            // An unchecked stop box is stored as -1.
            constraint.setStopInterval(-1);
        }
    }

    @Override
    void syncFromModel() {
        final boolean recurring = constraint.isRecurring();
        recurringCheckbox.setSelected(recurring);
        if (recurring) {
            // Only the magnitude goes into the spinner, because bindConstraint already captured
            // the sign. A constraint that does not recur leaves the spinner at its initial value.
            intervalField.getModel().setValue(Math.abs(constraint.getInterval()));
        }
        final boolean stop = constraint.hasStopCondition();
        stopCheckbox.setSelected(stop);
        // The stop spinner is disabled rather than removed, the same as the stop checkbox listener
        // does.
        stopIntervalField.enabledProperty.set(stop);
        if (stop) {
            stopIntervalField.getModel().setValue(constraint.getStopInterval());
        }
    }

    /**
     * min, max and initial set the interval spinner, the stop values set the stop spinner, and
     * text labels both panels.
     */
    void buildControls(int min, int max, int initial, int stopMin, int stopMax, int stopInitial, String text) {
        recurringCheckbox = app.createCheckBoxWith(this, "Recur every...", app.baseFont);
        recurringCheckbox.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button b, boolean selected) {
                setRecurringEnabled(selected, true);
            }
        });
        recurringPanel = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));
        recurringRowPanel = new Widget(new HorizontalStack());
        // The label starts from the sign read in bindConstraint.
        final String signText = negative ? minusSign : plusSign;
        // Toggles the sign of the interval
        signButton = app.createButton(this, -1, signText, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                negative = !negative;
                signButton.setText(negative ? minusSign : plusSign);
            }
        });

        intervalField = app.createSpinner(this);
        intervalField.setRange(min, max, initial);

        recurringRowPanel.setChildAttached(signButton, checked);
        recurringRowPanel.addChild(intervalField);
        recurringPanel.addChild(recurringRowPanel);
        recurringPanel.addChild(app.createLabel(text));

        stopPanel = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));

        stopIntervalField = app.createSpinner(this);
        stopIntervalField.setRange(stopMin, stopMax, stopInitial);

        stopCheckbox = app.createCheckBoxWith(this, "Stop recurring at...", app.baseFont);
        stopCheckbox.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button b, boolean selected) {
                stopIntervalField.enabledProperty.set(selected);
            }
        });
        stopPanel.addChild(stopIntervalField);
        stopPanel.addChild(app.createLabel(text));

        addToContent(recurringCheckbox);
        // Only the recurring checkbox is added directly. The other panels appear here only if the
        // constraint already recurs, and after that the checkbox listener adds or removes them.
        setRecurringEnabled(constraint.isRecurring(), false);
    }

}
