package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.command.CommandListener;
import app.request3.FindPlayersCommand;
import calnenix.scene.player.PlayerProfileScene;
import app.widget.TextConsumer;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/**
 * Asks for a player's name and opens that player's profile.
 */
public class FindPlayerProfileDialogScene extends ConfirmationDialogScene {

    private final TextEditableSprite nameField;

    public FindPlayerProfileDialogScene() {
        this(1264);
    }

    /** The same name dialog under another title, for a subclass that opens another kind of profile. */
    protected FindPlayerProfileDialogScene(int title) {
        super(title, -1);
        nameField = app.createTextField();
        nameField.setHintAndLength(getString(250), 16);
        // An empty field takes no width of its own: it gets the width of a name.
        nameField.setWidthFromScreen(0.4f);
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

    /** Blank names are ignored. */
    private void find(String name) {
        if (name != null && name.trim().length() > 0) {
            close();
            open(name.trim());
        }
    }

    /** Finds the player of that name and opens the exact match's profile once the server has answered. */
    protected void open(String name) {
        final FindPlayersCommand command = new FindPlayersCommand(name);
        command.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success && command.exactMatch != null) {
                    PlayerProfileScene.openProfile(command.exactMatch.id);
                }
            }
        });
        command.execute();
    }
}
