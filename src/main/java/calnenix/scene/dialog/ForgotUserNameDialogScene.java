package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.session.TextRequest;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/**
 * Asks for the account's e-mail address and has the server send the user name to it.
 */
public class ForgotUserNameDialogScene extends ConfirmationDialogScene {

    private final TextEditableSprite emailField;

    public ForgotUserNameDialogScene() {
        super(708, -1);
        emailField = app.createTextField();
        emailField.setHintAndLength(getString(80), 64);
        setContent(emailField);
        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                // An empty address is not sent; the request shows a message instead.
                TextRequest.createWithMessage(emailField.getText().trim());
            }
        });
    }
}
