package update;

/**
 * Content that advances one step each time its holder is ticked, such as the selected tab of a
 * dialog.
 */
public interface Tickable {
    void tick();
}
