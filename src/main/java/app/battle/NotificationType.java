package app.battle;

/**
 * The kinds of push notification that a player can turn on and off.
 */
public class NotificationType {

    /**
     * One kind of game notification; code is the text id of its name.
     */
    public enum Entry {
        YOUR_TURN(867, true), GAME_STARTED(868, true), GAME_FINISHED(869, true), INVITATION(870, true), TURN_REMINDER(871, false);

        public final int code;
        private final boolean visible;

        Entry(int code, boolean visible) {
            this.code = code;
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
