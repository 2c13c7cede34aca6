package q5;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;

/**
 * Stand-in for the animation runtime's skeleton renderer (as the code names it), on Spine's.
 */
public class g_2 extends SkeletonRenderer {

    /** Draws the skeleton; a polygon batch also draws its meshes. */
    public void a(Batch batch, Skeleton skeleton) {
        if (batch instanceof PolygonSpriteBatch) {
            draw((PolygonSpriteBatch) batch, skeleton);
        } else {
            draw(batch, skeleton);
        }
    }
}
