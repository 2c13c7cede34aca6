package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.TextConsumer;
import app.request3.ShowPlayerProfileCommand;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/**
 * Asks for a player's name and sends a friend request to that player.
 */
public class AddFriendDialogScene extends ConfirmationDialogScene {

    private final TextEditableSprite nameField;

    public AddFriendDialogScene() {
        super(309, -1);
        nameField = app.createTextField();
        nameField.setHintAndLength(getString(250), 16);
        // An empty field takes no width of its own: it gets the width of a name.
        nameField.setWidthFromScreen(0.4f);
        nameField.setOnSubmit(new TextConsumer() {
            @Override
            public void accept(String name) {
                add(name);
            }
        });
        setContent(nameField);
        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                add(nameField.getText());
            }
        });
    }

    /** Blank names are ignored. */
    private void add(String name) {
        if (name != null && name.trim().length() > 0) {
            close();
            new ShowPlayerProfileCommand(name.trim()).execute();
        }
    }
}
