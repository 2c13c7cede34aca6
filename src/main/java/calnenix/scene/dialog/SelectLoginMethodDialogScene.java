/*
 * Menu dialog of login choices: Google and Facebook buttons when the ads handler reports them
 * available, a button that opens the login scene, and a guest login. Each login button runs
 * LoginScene2.loginWithMethod with retryable params and closes the dialog on success.
 */
package calnenix.scene.dialog;

import ads.AdsHandler;
import app.command.CommandListener;
import app.input.ClickListener;
import app.session.LoginMethod;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.session.LoginScene2;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;

import calnenix.scene.menu.support.MenuDialogScene;

/**
 * Dialog form of the title screen's login choice: one button a login method, provider buttons only
 * where the ads handler reports the method as available.
 */
public class SelectLoginMethodDialogScene extends MenuDialogScene {

    public SelectLoginMethodDialogScene() {
        super(164, -1);
        AdsHandler adsHandler = AppInstance.get().getAdsHandler();
        if (adsHandler.isAvailable(LoginMethod.Google)) {
            addLoginButton(142, 1389, LoginMethod.Google);
        }
        if (adsHandler.isAvailable(LoginMethod.Facebook)) {
            addLoginButton(144, 1388, LoginMethod.Facebook);
        }
        // Starts no login here: it closes the dialog, then makes canvas.loginScene the first scene
        // through setFirstScene.
        addButtonWithTextId(145, 1390, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                SceneManager.setFirstScene(canvas.loginScene);
            }
        });
        addLoginButton(145, 615, LoginMethod.Guest);
    }

    /** The button stays disabled until the login reports back. */
    private void addLoginButton(int iconId, int textId, final LoginMethod method) {
        // A one-element array, because the listener is built before addButtonWithTextId returns
        // the button, and an anonymous class captures only effectively final locals.
        final IconTextButton[] button = new IconTextButton[1];
        button[0] = addButtonWithTextId(iconId, textId, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Disabling keeps repeated taps from starting a second login while one is pending.
                button[0].enabledProperty.setBoolean(false);
                LoginScene2.LoginParams params = new LoginScene2.LoginParams();
                params.retryable = true;
                params.addCallback(new CommandListener() {
                    @Override
                    public void onResult(boolean result) {
                        // Re-enabled on both outcomes so a failed login can be tried again.
                        button[0].enabledProperty.setBoolean(true);
                        if (result) {
                            close();
                        }
                    }
                });
                LoginScene2.loginWithMethod(params, method);
            }
        });
    }
}
