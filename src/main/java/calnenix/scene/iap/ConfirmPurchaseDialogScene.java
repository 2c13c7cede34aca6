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
        text = speaker;
        confirmButton = app.createSizedButton(this, getString(1187), null);
    }

    @Override protected void addButtons(OverlayPanel buttonsPanel) {
        setCancelable(false);
        // The confirm button stands in for the OK button.
        showOkButton = false;
        buttonsPanel.addChild(confirmButton);
        super.addButtons(buttonsPanel);
    }

    @Override
    protected void onInit() {
        // Set before the base dialog is built with this title.
        title = getString(1185);
        super.onInit();
    }
}
