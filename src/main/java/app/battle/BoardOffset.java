package app.battle;

/**
 * Where the board is drawn on the screen: the offset of its top left corner.
 */
public class BoardOffset {
    public float x;
    public float y;

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
