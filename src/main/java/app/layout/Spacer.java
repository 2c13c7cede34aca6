/*
 * An invisible widget that ignores touch, keeps its own size and carries layout weights that grids
 * and stacks use to absorb spare space.
 */
package app.layout;

import app.render.Graphics;
import ui.widget.Widget;

public class Spacer extends Widget {

    public Spacer() {
        this(0, 0);
    }

    public Spacer(float w, float h) {
        this(w, h, 1, 1);
    }

    @Override protected void drawSelf(Graphics g, float screenX, float screenY) {
    }

    public Spacer(float w, float h, float weightX, float weightY) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
        // The tag follows the weights: (0, 1) gives V-Spring, (1, 0) gives H-Spring, and anything
        // else gives Spring.
        setDebugTag(weightX == 0 && weightY != 0 ? "V-Spring" : (weightX != 0 && weightY == 0) ? "H-Spring" :
            "Spring");

        widthProperty.setFloat(w);
        heightProperty.setFloat(h);
        layoutWeightX = weightX;
        layoutWeightY = weightY;
        touchEnabled = false;
    }
}
