package markup;

/**
 * Marks the helpers that read the server's markup answers into the game's objects.
 */
public interface MarkupHandler {
}
