package app.battle;

/**
 * A replay speed with the text id of its label.
 */
public class PlaybackSpeed {
    public final byte textId;
    public final float speed;

    private PlaybackSpeed(byte textId, float speed) {
        this.textId = textId;
        this.speed = speed;
    }

    public static PlaybackSpeed create(byte textId, float speed) {
        return new PlaybackSpeed(textId, speed);
    }
}
