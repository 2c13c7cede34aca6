package ui.widget;

import app.binding.ColorProperty;
import app.layout.SizeRule;
import app.render.Graphics;
import game.scene.SceneManager;

/**
 * Actor that provides a visual indicator of its tintColor.
 */
public class TintedActor extends Widget {

    public final ColorProperty tintColor = new ColorProperty("color", this);

    public TintedActor() {
        // By default the actor covers the whole screen with a white tint.
        this(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight(), 0xffffff);
    }

    /** Draws a rectangle in the tintColor with the current alpha before the default drawing.*/
    @Override
    protected void drawChildren(Graphics canvas, float parentX, float parentY) {
        // At alpha 0 the rectangle is skipped, but children are still drawn.
        if(alphaProperty.getInt() > 0) {
            float x = parentX + getViewX();
            float y = parentY + getViewY();
            // The widget alpha replaces the tint's own alpha byte. For example, alpha 0x80 and
            // tint 0xff0000 give 0x80ff0000.
            int argb = (alphaProperty.getInt() << 24) + (tintColor.getInt() & 0xffffff);
            canvas.fillRect(x, y, widthProperty.getFloat(), heightProperty.getFloat(), argb );
        }
        super.drawChildren(canvas, parentX, parentY);
    }

    @Override
    public void updateFrame(int flags) {
        super.updateFrame(flags);
        // Display flags reach tintColor only while the actor is visible.
        if(visibleProperty.getBoolean()) tintColor.applyFlags(flags);
    }

    public TintedActor(int argb) {
        this(0, 0, SceneManager.getScreenWidth(), SceneManager.getScreenHeight(), argb);
    }

    public TintedActor(float x, float y, float width, float height, int argb) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
        tintColor.setInt(argb);
        xProperty.setFloat(x);
        yProperty.setFloat(y);
        widthProperty.setFloat(width);
        heightProperty.setFloat(height);
    }


}
