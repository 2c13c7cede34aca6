package app.animation;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.SkeletonRenderer;

/**
 * Skeleton renderer with a tint of its own, multiplied into each skeleton's colour while it is
 * drawn (glow outlines and shadows are drawn this way).
 */
public class RenderBatch extends SkeletonRenderer {

    private final Color color = new Color(Color.WHITE);
    private final Color saved = new Color();

    public Color getColor() {
        return new Color(color);
    }

    public void setColor(Color color) {
        this.color.set(color);
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Skeleton skeleton) {
        Color skeletonColor = skeleton.getColor();
        saved.set(skeletonColor);
        skeletonColor.mul(color);
        super.draw(batch, skeleton);
        skeletonColor.set(saved);
    }
}
