/*
 * Retry prompt for a failed ServerCommand whose listeners replace the close-only defaults of both
 * buttons; each closes the dialog first, then confirm runs the command again and cancel cancels
 * it.
 */
package calnenix.scene.dialog;

import app.command.ServerCommand;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import ui.widget.Widget;

/**
 * Asks whether a failed server command is sent again; cancelling ends the command.
 */
public class ConfirmToRetryCommandScene extends ConfirmationDialogScene {

    public ConfirmToRetryCommandScene(final ServerCommand command) {
        super(-1, 452);
        // A touch on the backdrop does nothing, so it cannot dismiss the prompt without a choice.
        cancelable = false;
        okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                command.execute();
            }
        });
        cancelButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                command.cancel();
            }
        });
    }
}
