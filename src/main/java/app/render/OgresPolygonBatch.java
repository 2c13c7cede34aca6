package app.render;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * The texture batch that Graphics uses in the config's ogres mode.
 */
public class OgresPolygonBatch extends PolygonSpriteBatch {
}
