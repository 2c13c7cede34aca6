/*
 * Wraps a click action so that a dialog's confirm button first closes that dialog and then hands
 * the same event and widget to the wrapped listener.
 */
package ui.listener;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import calnenix.scene.dialog.DialogScene;
import ui.widget.Widget;

/**
 * Closes its dialog, then runs the confirmed action.
 */
public class ConfirmClickListener implements ClickListener {
    private final DialogScene dialog;
    private final ClickListener action;

    public ConfirmClickListener(DialogScene dialog, ClickListener action) {
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public void onClick(PointerInputEvent event, Widget widget) {
        // The close comes first, so the dialog is closed even when the action throws.
        dialog.close();
        action.onClick(event, widget);
    }
}
