package sprite;

import com.esotericsoftware.spine.AnimationStateData;

/**
 * Stand-in for the animation runtime's mixing data between the animations of a sheet (as the code
 * names it), on Spine's.
 */
public class SpriteAnimator extends AnimationStateData {
    public SpriteAnimator(SpriteSheet sheet) {
        super(sheet.getData());
    }
}
