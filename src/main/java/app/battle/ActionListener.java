package app.battle;

/**
 * Something that hands its events on to one listener of the same kind, which can be set and read.
 */
public interface ActionListener<T> {
    ActionListener<T> getListener();

    void setListener(ActionListener<T> listener);
}
