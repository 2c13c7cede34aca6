/*
 * A Rect2 whose constructors always pass 3 as the last argument.
 */
package anim;

public class DefaultInsets extends Rect2 {
    public DefaultInsets(float left, float right, float bottom, float top) {
        super(left, right, bottom, top, 3);
    }

    public DefaultInsets() {
        super(3);
    }
}
