package q5;

import com.esotericsoftware.spine.SkeletonData;

/**
 * Stand-in for the animation runtime's skeleton data (as the code names it), on Spine's.
 */
public class o_2 extends SkeletonData {
}
