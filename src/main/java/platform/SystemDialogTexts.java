package platform;

/**
 * The button labels of the device's own dialogs, in the game's language.
 */
public final class SystemDialogTexts {
    public static String declineLabel = "Cancel";
    public static String acceptLabel = "OK";

    private SystemDialogTexts() {
    }
}
