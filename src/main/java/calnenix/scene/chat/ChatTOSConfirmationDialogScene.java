package calnenix.scene.chat;

import app.config.GameConfig;
import app.render.AppInstance;

import calnenix.scene.dialog.ConfirmationDialogScene;

/**
 * Asks the player to accept the chat's terms of use before the first chat. The acceptance is kept
 * on the device.
 */
public class ChatTOSConfirmationDialogScene extends ConfirmationDialogScene {

    /** Name of the stored acceptance. */
    private static final String ACCEPTED_KEY = "chat_tos_accepted";

    public ChatTOSConfirmationDialogScene() {
        super("Chat", "By using the chat you accept its terms of use:\n" + GameConfig.getTermsUrl());
        showCancelButton = false;
    }

    public static boolean isAccepted() {
        byte[] data = AppInstance.getInstance().getSaveStorage().read(ACCEPTED_KEY);
        return data != null && data.length > 0 && data[0] == 1;
    }

    /** Records that the player accepted the terms. */
    public static void accept() {
        AppInstance.getInstance().getSaveStorage().write(ACCEPTED_KEY, new byte[] {1});
    }
}
