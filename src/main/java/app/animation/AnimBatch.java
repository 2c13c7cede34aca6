package app.animation;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * The batch that animated unit sprites are drawn with. It needs a GL context, so init makes it
 * once the unit sprites are loaded rather than at construction.
 */
public class AnimBatch {

    public PolygonSpriteBatch batch;

    public void init() {
        if (batch == null) {
            batch = new PolygonSpriteBatch();
        }
    }
}
