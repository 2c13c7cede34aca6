package q5;

import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.SkeletonData;

/**
 * Stand-in for the animation runtime's mixing data between animations (as the code names it), on
 * Spine's.
 */
public class c_2 extends AnimationStateData {
    public c_2(SkeletonData skeletonData) {
        super(skeletonData);
    }
}
