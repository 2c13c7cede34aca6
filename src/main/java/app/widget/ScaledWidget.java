/*
 * A wrapped text label drawn at a fixed scale: drawSelf applies the scale, draws, then restores
 * the previous X and Y scales.
 */
package app.widget;

import anim.MarkupFont;
import app.render.Graphics;

public class ScaledWidget extends WrappedTextLabel {

	private float scale;

	public ScaledWidget(MarkupFont font, String caption, float scale) {
		super(font, caption);
		this.scale = scale;
	}

	@Override
	protected void drawSelf(Graphics g, float x, float y) {
		float oldX = g.getScaleX();
		float oldY = g.getScaleY();
		g.setScale(scale);
		super.drawSelf(g, x, y);
		g.setScaleXY(oldX, oldY);
	}

}
