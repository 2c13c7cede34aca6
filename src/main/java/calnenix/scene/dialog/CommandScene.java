package calnenix.scene.dialog;

import app.command.ServerCommand;

/**
 * Shown while an interactive server command runs: it starts the command on its first show, and the
 * command closes it when it ends, fails or asks to retry.
 */
public class CommandScene extends DialogScene {

    private final ServerCommand command;
    private boolean started;

    /**
     * @param sceneMode id of the text that says what the command does
     */
    public CommandScene(ServerCommand command, int sceneMode) {
        super(-1, sceneMode);
        this.command = command;
        cancelable = false;
        showOkButton = false;
    }

    @Override
    public void onShow() {
        super.onShow();
        if (!started) {
            started = true;
            command.setOwnerScene(this);
            command.start();
        }
    }
}
