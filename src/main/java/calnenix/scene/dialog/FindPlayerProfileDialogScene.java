package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.request3.ShowPlayerProfileCommand;
import app.widget.TextConsumer;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/**
 * Asks for a player's name and opens that player's profile.
 */
public class FindPlayerProfileDialogScene extends ConfirmationDialogScene {

    private final TextEditableSprite nameField;

    public FindPlayerProfileDialogScene() {
        super(1264, -1);
        nameField = app.createTextField();
        nameField.setHintAndLength(getString(250), 16);
        nameField.setOnSubmit(new TextConsumer() {
            @Override
            public void accept(String name) {
                find(name);
            }
        });
        setContent(nameField);
        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                find(nameField.getText());
            }
        });
    }

    /** Blank names are ignored; the profile scene opens once the server has answered. */
    private void find(String name) {
        if (name != null && name.trim().length() > 0) {
            close();
            new ShowPlayerProfileCommand(name.trim()).execute();
        }
    }
}
