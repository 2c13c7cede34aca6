package calnenix.scene.iap;

import ui.widget.OverlayPanel;
import calnenix.scene.dialog.ConfirmationDialogScene;
import app.widget.IconTextButton;

/**
 * Question to confirm
 */
public class ConfirmPurchaseDialogScene extends ConfirmationDialogScene {

    /**
     * Public so the caller attaches the purchase action; no listener is set here.
     */
    public final IconTextButton confirmButton;

    public ConfirmPurchaseDialogScene(String speaker) {
        message = speaker;
        confirmButton = app.createSizedButton(this, getString(1187), null);
    }

    @Override protected void addButtons(OverlayPanel buttonsPanel) {
        setModal(true);
        closeOnTouch = false;
        closeOnBack = false;
        buttonsPanel.addChild(confirmButton);
        super.addButtons(buttonsPanel);
    }

    @Override
    protected void createDefaultTransition() {
        // Set before the base transition, which builds the dialog with this title.
        title = getString(1185);
        super.createDefaultTransition();
    }
}
