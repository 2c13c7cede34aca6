/*
 * Edits an objective's title, message and initial visibility. buildContent creates the fields,
 * syncFromModel copies the objective into them, and applyChanges writes trimmed text and a DEFAULT
 * or HIDDEN state back into the same objective. isValid accepts only a title that is not blank
 * once trimmed, and onRejected shows a message when it is.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.Outcome;

import app.widget.IconTextButton;
import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import calnenix.maps.editor.sprite.trigger.TextWrappedEditableSprite;
import calnenix.scene.dialog.DialogScene;

public class EditObjectiveDialogScene extends EditActionOrConstraintDialogScene {

    private TextEditableSprite titleField;
    private TextWrappedEditableSprite messageField;
    private IconTextButton shownFromStart;

    private WrappedTextLabel titleLabel, messageLabel;

    /**
     * Stored by the constructor and changed in place by applyChanges.
     */
    private Outcome objective;

    public EditObjectiveDialogScene(Outcome objective) {
        super(519, -1);
        this.objective = objective;
    }

    @Override
    void applyChanges() {
        // Both values are trimmed, so leading and trailing whitespace never reaches the objective.
        objective.setTitleAndContent(titleField.getText().trim(), messageField.getRawText().trim());
        if (shownFromStart.isSelected()) {
            objective.setState(Outcome.ObjectiveState.DEFAULT);
        } else {
            objective.setState(Outcome.ObjectiveState.HIDDEN);
        }
    }

    @Override
    public void buildContent() {
        titleLabel = app.createLabel(getString(1916));
        messageLabel = app.createLabel(getString(1917));

        titleField = app.createTextField();
        // The hint reuses the label text; the title is limited to 32 characters and the message to
        // 128.
        titleField.setHintAndLength(getString(1916), 32);
        titleField.setTextListener(new TextConsumer() {
            @Override
            public void accept(String t) {
                // Moves the caret to the end of the text after every change.
                titleField.setCaretPosition(t.length());
            }
        });

        messageField = new TextWrappedEditableSprite(app);
        messageField.editText(getString(1917), 128);
        // The width is 90% of the smaller screen side, so the field fits in either orientation;
        // for example, a 1080 by 1920 screen gives 972.
        messageField.widthProperty.setValue(Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * 0.9f);

        shownFromStart = app.createCheckBoxWith(this, "Shown from start", app.baseFont);

        addToContent(titleLabel);
        addToContent(titleField);
        addToContent(messageLabel);
        addToContent(messageField);
        addToContent(shownFromStart);
    }

    @Override
    void syncFromModel() {
        titleField.setText(objective.getName());
        messageField.setText(objective.getContent());
        // Every state other than HIDDEN shows as checked.
        shownFromStart.setSelected(objective.getState() != Outcome.ObjectiveState.HIDDEN);
    }

    @Override
    void onRejected() {
        DialogScene.showMessage("The title cannot be blank!");
    }

    @Override
    boolean isValid() {
        // A title of only spaces counts as blank, which matches the trim done in applyChanges.
        return titleField.getText().trim().length() > 0;
    }
}
