package calnenix.scene.iap;

import app.input.ClickListener;
import app.layout.Gap;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.GameApplication;
import game.scene.Scene;
import ui.widget.Widget;
import app.ui3.UiFactory;
import calnenix.scene.dialog.DialogScene;
import app.widget.IconTextButton;

/**
 * When purchase failed, explain some reasons why, and give a link to help website.
 */
public class PurchaseFailedHelpDialog extends DialogScene {

    private IconTextButton helpButton;

    public PurchaseFailedHelpDialog(String title, String message) {
        super(title, message);
    }

    private static IconTextButton createHelpButton(Scene scene, UiFactory factory) {
        return factory.createSizedButton(scene, factory.getLabelText(112), new ClickListener() {

            @Override public void onClick(PointerInputEvent event, Widget widget) {
                String link = "";
                // An emulator gets the Android link; the iOS check runs second, so it wins if both
                // report true.
                if (GameApplication.isAndroid() || GameApplication.isEmulator()) {
                    link = "https://support.google.com/googleplay/answer/1050566";
                }
                if (GameApplication.isIOS()) {
                    link = "https://support.apple.com/en-us/HT204530";
                }
                // help link.
                AppInstance.getInstance().openUrl(link);
            }
        });
    }

    @Override
    public void onInit() {
        super.onInit();

        // Added after the base dialog is built so it sits below the message, after a half-line spacer.
        helpButton = createHelpButton(this, app);
        helpButton.setSelected(true);
        addToContent(new Gap(0, app.halfLineHeight));
        addToContent(helpButton);
    }

}
