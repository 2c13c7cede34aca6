package app.background;

/**
 * A scene whose content can be asked to load again from the server.
 */
public interface Reloadable {
    void requestRefresh();
}
