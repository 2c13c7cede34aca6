package calnenix.scene.dialog;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;
import ui.widget.OverlayPanel;

/**
 * Dialog with a confirm and a cancel button under its message. Both close the dialog until a
 * caller gives the confirm button its own listener; the buttons exist once the constructor has run.
 */
public class ConfirmationDialogScene extends DialogScene {

    public IconTextButton cancelButton;
    public boolean showCancelButton = true;

    public ConfirmationDialogScene() {
        this("", "");
    }

    public ConfirmationDialogScene(int titleId, int messageId) {
        super(titleId, messageId);
        layoutButtons();
    }

    public ConfirmationDialogScene(String title, String message) {
        super(title, message);
        layoutButtons();
    }

    /** Creates the buttons; subclasses that add buttons create them here after calling super. */
    protected void layoutButtons() {
        cancelButton = createButton(35, app.cancelLabel, getButtonListener());
    }

    /** Shows a confirmation whose confirm button runs the listener after closing the dialog. */
    public static ConfirmationDialogScene showConfirmation(final ClickListener listener) {
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, -1);
        dialog.okButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                dialog.close();
                listener.onClick(event, widget);
            }
        });
        SceneManager.show(dialog);
        return dialog;
    }

    /** Sets the confirm button's text; null gives the default. */
    public void setButtonText(String text) {
        okButton.setText(text == null ? app.okLabel : text);
    }

    /** Hook run before the panel is filled, to set the buttons up. */
    protected void setupButtons() {
    }

    @Override
    protected void onInit() {
        setupButtons();
        super.onInit();
    }

    @Override
    protected void addButtons(OverlayPanel row) {
        if (showOkButton) {
            row.addChild(okButton);
        }
        if (showCancelButton) {
            row.addChild(cancelButton);
        }
    }
}
