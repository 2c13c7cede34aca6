package sprites;

import com.esotericsoftware.spine.Skeleton;

import sprite.SpriteSheet;

/**
 * Stand-in for the animation runtime's posed sprite (as the code names it), on Spine's skeleton.
 */
public class SpriteFrame extends Skeleton {
    public SpriteFrame(SpriteSheet sheet) {
        super(sheet.getData());
    }

    /** Applies the pose: the world transforms are computed. */
    public void commit() {
        updateWorldTransform();
    }
}
