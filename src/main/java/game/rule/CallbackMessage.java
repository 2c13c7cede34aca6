package game.rule;

/**
 * A message whose text can be listed on its own, as the mission's chat log does.
 */
public interface CallbackMessage {

    /**
     * The message's text with a short heading that says what kind of message it is.
     */
    String describe();
}
