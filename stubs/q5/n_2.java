package q5;

import com.badlogic.gdx.graphics.Color;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonData;

/**
 * Stand-in for the animation runtime's skeleton (as the code names it), on Spine's.
 */
public class n_2 extends Skeleton {

    public n_2(SkeletonData data) {
        super(data);
    }

    /** The horizontal scale; negative when flipped. */
    public float e() {
        return getScaleX();
    }

    /** The vertical scale. */
    public float f() {
        return getScaleY();
    }

    /** Tints the skeleton. */
    public void g(Color color) {
        setColor(color);
    }

    public void j(float x) {
        setX(x);
    }

    public void k(float y) {
        setY(y);
    }

    /** Updates the bones' world transforms. */
    public void t() {
        updateWorldTransform();
    }
}
