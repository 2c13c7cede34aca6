/*
 * A BitmapLabel drawn through a UniformShader. Each draw fills the shader's uniform array with
 * elapsed time, the text's position and size in normalized screen units, the source region's
 * texture coordinates and the screen size. validateLayout records which fraction of the laid-out
 * lines passes the segment test, so the vertical uniforms cover only those lines. Uniforms are
 * written only when shader params are set, and each slot only when the array is long enough.
 */
package app.widget;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.Gob;
import anim.MarkupFont;
import app.render.Graphics;
import game.scene.SceneManager;
import ui.widget.UniformShader;

public class ShaderLabel extends BitmapLabel {
	private int timeMs;
	private UniformShader shaderParams;
	private float[] uvRange = new float[2];
	public int loopPeriod = 12000;
	Gob sourceRegion;
public ShaderLabel (MarkupFont font, String text) {
	super(font, text);
}
/**
 * Finds the first and last lines whose second segment value is above 3. It defaults to 0 and
 * lineCount - 1 when no line qualifies.
 */
private int[] findGlyphRange() {
	int lineCount = getTextBlock().getLineCount();
	int first = 0;
	int last = lineCount - 1;
	for (int i = 0; i < lineCount; i ++) {
		if (getTextBlock().getSegments()[i * 2 + 1] > 3) {
			first = i;
			break;
		}
	}
	for (int i = lineCount - 1; i >= 0; i --) {
		if (getTextBlock().getSegments()[i * 2 + 1] > 3) {
			last = i;
			break;
		}
	}
	return new int[]{first, last};
}

@Override
public void validateLayout () {
	super.validateLayout();
	int[] range = findGlyphRange();
	if (getTextBlock() == null || getTextBlock().getLineCount() <= 0) {
		uvRange[0] = 0;
		uvRange[1] = 0;
	} else {
		// Turns line indices into fractions of the block: of 10 lines, first 2 and last 7 give 0.2
		// and 0.8.
		uvRange[0] = (float)range[0] / getTextBlock().getLineCount();
		uvRange[1] = (float)(range[1] + 1) / getTextBlock().getLineCount();
	}
}

@Override
public void updateFrame (int flags) {
	super.updateFrame(flags);
	if (shaderParams == null) return;
	// The timer moves by the frame's flags value and resets to 0 once it passes loopPeriod.
	timeMs += flags;
	if (timeMs > loopPeriod) timeMs = 0;
}

@Override
protected void drawSelf (Graphics g2, float x, float y) {
	UniformShader params = shaderParams;
	if (params != null) {
		float[] uniformValues = params.uniformValues;
		if (uniformValues.length > 0) uniformValues[0] = timeMs / 1000f;
		if (uniformValues.length > 3) {
			float newWidth = widthProperty.getFloat();
			if (getTextBlock() != null) {
				newWidth = getTextBlock().getMaxLineWidth();
			}
			// Doubling over the screen width gives a span in the -1..1 range: a 200-wide line on
			// an 800-wide screen gives 0.5.
			uniformValues[3] = (newWidth * 2f) / (SceneManager.getScreenWidth());
		}
		if (uniformValues.length > 4) {
			/* Multiply by range since we're scaling up just the fraction of the texture containing the vertical glyph range */
			float h2 = 1;
			if (getTextBlock() != null && getTextBlock().getLineCount() > 0) {
				h2 = uvRange[1] - uvRange[0];
			}
			uniformValues[4] = (h2 *2f * heightProperty.getFloat())
				/ SceneManager.getScreenHeight();
		}
		if (uniformValues.length > 1) {
			// Maps x to -1..1: x = 400 on an 800-wide screen gives 0.
			uniformValues[1] = x * 2f / SceneManager.getScreenWidth() - 1;
		}
		if (uniformValues.length > 2) {
			float rangeTop = 0;
			if (getTextBlock() != null && getTextBlock().getLineCount() > 0) {
				rangeTop = uvRange[0];
			}
			// The top of the glyph range, taken as that fraction of the height below y, mapped to
			// -1..1.
			uniformValues[2] = ((rangeTop * heightProperty.getFloat() + y) * 2f)
				/ SceneManager.getScreenHeight() - 1;
		}
		if (uniformValues.length > 5) {
			// sourceRegion must be set before drawing once the array has more than five entries.
			uniformValues[5] =
				(sourceRegion.clipX + sourceRegion.offsetX / 2f) / (sourceRegion.getImage().getWidth());
		}
		if (uniformValues.length > 6) {
			uniformValues[6] = (sourceRegion.clipY - sourceRegion.offsetY / 2f)
				/ (sourceRegion.getImage().getHeight());
		}
		if (uniformValues.length > 7) {
			uniformValues[7] =
				(sourceRegion.width - sourceRegion.offsetX) / sourceRegion.getImage().getWidth();
		}
		if (uniformValues.length > 8) {
			uniformValues[8] =
				(sourceRegion.height - sourceRegion.offsetY) / sourceRegion.getImage().getHeight();
		}
		if (uniformValues.length > 9) {
			uniformValues[9] = SceneManager.getScreenWidth();
		}
		if (uniformValues.length > 10) {
			uniformValues[10] = SceneManager.getScreenHeight();
		}
	}
	ShaderProgram previousShader = g2.getShader();
	g2.setShader(shaderParams);

	super.drawSelf(g2, x, y);
	g2.setShader(previousShader);
}
public void setShaderParams (UniformShader shaderParams) {
	this.shaderParams = shaderParams;
}
public void setSourceRegion (Gob sourceRegion) {
	this.sourceRegion = sourceRegion;
}
}
