package sprite;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.esotericsoftware.spine.SkeletonJson;

/**
 * Stand-in for the animation runtime's sheet reader (as the code names it), on Spine's JSON
 * reader: the sheet's regions come from the atlas.
 */
public class SheetBuilder {
    private final SkeletonJson json;

    public SheetBuilder(TextureAtlas atlas) {
        this.json = new SkeletonJson(atlas);
    }

    public SpriteSheet build(FileHandle file) {
        return new SpriteSheet(json.readSkeletonData(file));
    }
}
