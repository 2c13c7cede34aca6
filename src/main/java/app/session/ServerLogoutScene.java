/*
 * Asks the platform to log out of the given method and then sends the server logout through the
 * canvas. sendRequest marks the command active and calls the platform. Its callback is ignored
 * unless the command is still waiting for a response. Otherwise it either sends the logout at once
 * or, with confirmFirst, first runs a LoginOptionsScene with the returned options and then logs
 * out whatever its result. hasPayload returns false, so completion comes from finishIfWaiting.
 */
package app.session;

import app.command.CommandListener;
import app.command.ServerCommand;
import app.command.SimpleCommand;
import app.session.LoginCallback;
import app.session.LoginMethod;
import app.session.LoginOptions;
import app.render.AppInstance;
import calnenix.game.ui.Toast;

public class ServerLogoutScene extends SimpleCommand {
    private final LogoutScene.LogoutParams logoutParams;
    private final LoginMethod logoutType;
    public boolean confirmFirst;

    public ServerLogoutScene(LoginMethod logoutType, LogoutScene.LogoutParams logoutParams) {
        super((byte) 79, null);
        this.logoutType = logoutType;
        this.logoutParams = logoutParams;
        this.sceneMode = 343;
    }

    private void sendLogout(final LoginOptions options) {
        canvas.sendLogoutCommand(logoutParams, options);
    }

    private void logoutWithConfirm(final boolean loggedIn, final String displayName, final LoginOptions options) {
        if (confirmFirst) {
            final LoginOptionsScene dialog = new LoginOptionsScene(options);
            dialog.addListener(new CommandListener() {
                @Override
                public void onResult(boolean success) {
                    sendLogout(options);
                    // The logout is sent either way; the toast with text 160 shows only if the
                    // options command succeeded.
                    if (success) Toast.show(getText(160));
                }
            });
            dialog.execute();
        } else {
            sendLogout(options);
        }
    }

    @Override
    public boolean hasPayload() {
        return false;
    }

    @Override
    protected void sendRequest() {
        // Marked active before calling the platform, so the state check in the callback lets the
        // result through.
        markActive();
        AppInstance.getInstance().getPlatform().requestLogout(logoutType, false, new LoginCallback() {
            @Override
            public void onResult(boolean success, String message, LoginOptions loginOptions) {
                if (getState() != ServerCommand.State.ACTIVE_WAITING_FOR_RESPONSE) return;
                logoutWithConfirm(success, message, loginOptions);
                finishIfWaiting(success);
            }
        });
    }
}
