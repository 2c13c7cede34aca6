package platform;

import app.render.AppInstance;

/**
 * The running game's services, reached as Platform.getInstance(): the AppInstance.
 */
public final class Platform {

    private Platform() {
    }

    public static AppInstance getInstance() {
        return AppInstance.getInstance();
    }
}
