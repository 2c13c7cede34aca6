package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.TextConsumer;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

import calnenix.scene.team.TeamProfileScene;

/**
 * Asks for a team's name and opens that team's profile.
 */
public class FindTeamProfileDialogScene extends ConfirmationDialogScene {

    private final TextEditableSprite nameField;

    public FindTeamProfileDialogScene() {
        super(1017, -1);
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

    /** Blank names are ignored. */
    private void find(String name) {
        if (name != null && name.trim().length() > 0) {
            close();
            TeamProfileScene.openTeamByName(name.trim());
        }
    }
}
