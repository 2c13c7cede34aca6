package calnenix.maps.editor.sprite;

import app.account.InputValidator;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.input.ClickListener;

import app.level2.BattleSettings;

import app.pointer.PointerInputEvent;

import app.request2.SaveGameRequest;

import tbs.scene.sprite.gui.TextEditableSprite;

import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

/**
 * Dialog for editing the name and description of the map being edited.
 *
 * <p>Both fields are pre-filled from the map. Confirming validates the name, sends a
 * {@link SaveGameRequest} with the entered values and closes the dialog once it succeeds.
 */
public class EditMapNameDialogScene extends ConfirmationDialogScene {

    private final BattleSettings mapData;
    private TextEditableSprite nameField;
    private TextEditableSprite descriptionField;

    public EditMapNameDialogScene(BattleSettings mapData) {
        this.mapData = mapData;
    }

    private TextEditableSprite createTextField(int labelTextId, String initialValue, int maxLength) {
        TextEditableSprite field = app.createTextField();
        field.setLabel(app.createLabel(app.getText(labelTextId)));
        field.layoutWeightX = 1.0F;
        field.setText(initialValue);
        field.setInputMode(0);
        field.setHintAndLength(app.getText(labelTextId), maxLength);
        return field;
    }

    /**
     * Sends the save with the entered name and description. The dialog closes only when the save
     * succeeds, so a failed save leaves it open with the text still there.
     */
    private void showOverwriteConfirmation(final String name, String description) {
        ServerCommand command = new SaveGameRequest(this.mapData, name, description);
        command.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                // When success is false nothing happens, so the entered values stay for another
                // try.
                if (success) EditMapNameDialogScene.this.close();
            }
        });
        command.execute();
    }

    @Override
    protected void onInit() {
        super.title = getString(288);
        super.text = "";
        // The listener reads nameField and descriptionField only at click time. By then
        // onInit has assigned them below.
        super.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                String name = EditMapNameDialogScene.this.nameField.getText();
                // The name is required; the description may stay empty
                if (InputValidator.isTooShortFour(name)) {
                    DialogScene.showMessage(153);
                    return;
                }
                EditMapNameDialogScene.this.showOverwriteConfirmation(name, EditMapNameDialogScene.this.descriptionField.getText());
            }
        });
        super.onInit();
        // Both fields start from the map's current values. The name is capped at 32 characters and
        // the description at 254.
        this.nameField = createTextField(881, this.mapData.mapInfo.name, 32);
        this.descriptionField = createTextField(813, this.mapData.getDescription(), 254);
        Widget fields = dialogPanel.getContent();
        fields.widthProperty.setFloat(720.0F);
        fields.addVerticalSpacer(app.halfLineHeight);
        fields.addChild(this.nameField.getLabel());
        fields.addChild(this.nameField);
        fields.addVerticalSpacer(app.lineHeight);
        fields.addChild(this.descriptionField.getLabel());
        fields.addChild(this.descriptionField);
        fields.addVerticalSpacer(app.halfLineHeight);
    }
}
