/*
 * Offers a choice after a failed login: retry with the same login method, or continue offline.
 * Retry reuses the login scene's parameters with two of them changed and starts the login again.
 * Going offline marks the app as disconnected, stores the offline login method and opens the
 * current games list. Both buttons close the dialog first.
 */
package calnenix.scene.dialog;

import app.session.LoginMethod;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.session.LoginScene2;
import ui.widget.Widget;
import calnenix.scene.menu.support.MenuDialogScene;

public class RetryLoginOrPlayOfflineDialogScene extends MenuDialogScene {
    public RetryLoginOrPlayOfflineDialogScene(final LoginScene2 loginScene) {
        // extra line with a wide space below the footnote
        String footnote = getString(280) + "\n\u2001";
        title = getString(153);
        text = footnote;

        /* BUTTONS */
        addIconButton(74, getString(279), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                close();

                // The parameters are changed in place on the login scene's own object, so the
                // scene keeps the new values.
                LoginScene2.LoginParams params = loginScene.params;
                params.showOnStart = false;
                params.retryable = true;

                // retry the login with the same login type
                LoginScene2.loginWithMethod(params, loginScene.loginType);
            }
        });

        addIconButton(195, getString(917), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                close();

                // The disconnected flag and the offline method are set before the games list
                // opens, so the list is reached in offline mode.
                canvas.disconnected = true;
                canvas.settings.setLoginMethod(LoginMethod.Offline);
                canvas.goToCurrentGames();
            }
        });
    }
}
