package app.battle;

/**
 * What happened in a game's chat, for the panel that slides in.
 */
public class ChatEvent {

    /**
     * The kind of chat event.
     */
    public enum Type {
        NONE, NEW_MESSAGE_IN_1VS1_CHAT, NEW_MESSAGE_IN_MULTI_PLAYER_GAME_CHAT
    }
}
