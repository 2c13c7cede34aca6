package app.battle;

/**
 * The chat news state of a game; NONE means no room holds news.
 */
public final class InputState {

    public enum Kind {
        NONE
    }

    private InputState() {
    }
}
