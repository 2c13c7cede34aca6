/*
 * Logs out with command 21. startLogout picks the route from the saved login method. The game's
 * own account sends this command through the canvas, and only while logged in. Google, Facebook
 * and Guest first run a ServerLogoutScene with the platform, which then sends it with the
 * platform's options. The request carries the method ordinal and token only when options are
 * given, and the reply is not read.
 */
package app.session;

import java.util.ArrayList;

import app.command.CommandListener;
import app.command.ServerCommand;
import app.session.LoginMethod;
import app.session.LoginOptions;
import protocol.Request;
import protocol.RequestNode;
import app.ui3.UiFactory;
import calnenix.CalneNixCanvas;

public class LogoutScene extends ServerCommand {
    private final LoginOptions loginOptions;

    public LogoutScene(LogoutParams params, LoginOptions loginOptions) {
        super((byte) 21);
        this.loginOptions = loginOptions;
        this.sceneMode = 343;
        this.setInteractive(false);
        // The caller's listeners are attached to this command and receive its result.
        for (CommandListener listener : params.callbacks) addListener(listener);
    }

    public static void startLogout(LogoutParams params) {
        final CalneNixCanvas canvas = UiFactory.getCanvas();
        final LoginMethod loginType = canvas.settings.getLoginMethod();
        switch (loginType) {
            case CalneNix:
                // When not logged in it returns without calling any callback.
                if (canvas.isLoggedIn()) {
                    canvas.sendLogoutCommand(params, null);
                }
                return;
            case Google:
            case Facebook:
            case Guest:
                final ServerLogoutScene scene = new ServerLogoutScene(loginType, params);
                // Copied over so that the platform step can send the login options command before
                // logging out.
                scene.confirmFirst = params.confirmFirst;
                scene.execute();
                return;
        }
    }

    @Override
    protected Request buildRequestPayload() {
        final Request request = buildRequest(commandType);
        final RequestNode root = addRootNode(request);
        if (loginOptions != null) {
            RequestNode accountNode = addChildNode(root, (short) 359);
            setIntParam(accountNode, (short) 358, loginOptions.method.ordinal());
            setStringParam(accountNode, (short) 354, loginOptions.token);
        }
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }

    /**
     * Overridden with an empty body, so a failed logout takes no action here.
     */
    @Override
    public void handleFailure() {
    }

    /**
     * Holds the callbacks handed to the logout command and the confirmFirst flag, which defaults
     * to false.
     */
    public static class LogoutParams {
        public ArrayList<CommandListener> callbacks = new ArrayList<CommandListener>(0);
        public boolean confirmFirst;

        public LogoutParams() {
        }

        public void addCallback(CommandListener callback) {
            this.callbacks.add(callback);
        }

    }
}
