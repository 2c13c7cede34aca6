package sprite;

import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.SkeletonData;

/**
 * Stand-in for the animation runtime's sprite sheet (as the code names it): Spine's skeleton data
 * of one unit sheet, and the listeners told which variant of it is used.
 */
public class SpriteSheet {
    private final SkeletonData data;
    private final Array<SheetListener> listeners = new Array<>(0);

    public SpriteSheet(SkeletonData data) {
        this.data = data;
    }

    public SkeletonData getData() {
        return data;
    }

    public Array<SheetListener> getListeners() {
        return listeners;
    }
}
