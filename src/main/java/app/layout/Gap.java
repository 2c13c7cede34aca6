package app.layout;

import app.render.Graphics;
import ui.widget.Widget;

/**
 * Invisible, untouchable space of a fixed size. Unlike a Spacer it takes no spare space unless
 * given a weight.
 */
public class Gap extends Widget {

    public Gap(float w, float h) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
        setDebugTag("Gap");
        widthProperty.setFloat(w);
        heightProperty.setFloat(h);
        touchEnabled = false;
    }

    @Override protected void drawSelf(Graphics g, float screenX, float screenY) {
    }
}
