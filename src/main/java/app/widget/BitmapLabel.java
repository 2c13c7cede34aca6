/*
 * Shows a block of wrapped text as a widget whose size follows its text. Text comes in through
 * setTextAndWidth, which sets the padded width. layoutText then wraps the text to the inner width
 * divided by the font scale, and updateHeight sets the height from the wrapped lines. The
 * updatingText flag stops onPropertyChanged from laying the text out again while setTextAndWidth
 * writes the width; after that, any change of width or font scale re-lays the current text.
 * drawSelf draws the hooks, highlight, overlay and optional outline around the text, then draws
 * the text under the font scale and restores each graphics setting it changed.
 */
package app.widget;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.ColorUtil;
import anim.MarkupFont;
import anim.TextBlock;
import app.binding.Event;
import app.binding.FloatProperty;
import app.binding.IntProperty;
import app.layout.SizeRule;
import app.render.Graphics;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.Renderer;
import ui.widget.SizeUnit;
import ui.widget.TintedActor;

public class BitmapLabel extends BaseTextWidget {
	private final TextBlock textBlock;
	/**
	 * Set to the text's length on every layout and advanced each frame by updateFrame.
	 */
	public final IntProperty displayCharCount = new IntProperty("numDisplayChars", this);
	public final FloatProperty fontScaleProperty = new FloatProperty("fontHeight", this);
	public TintedActor overlay;
	public boolean overlayOnTop = true;
	private float textPadding;
	/**
	 * False while setTextAndWidth writes the width, so the width event it causes does not lay out
	 * the old text. True after that.
	 */
	private boolean updatingText;

public BitmapLabel (MarkupFont font, String text) {
	// The width is the font's unscaled measure of the text; setTextAndWidth adds the padding to
	// it.
	this(font, text, font.getStringWidth(text));
}

public BitmapLabel (MarkupFont font, String text, float width) {
	policyWidth = SizeRule.FROM_ITSELF;
	layoutWeightX = 1;
	policyHeight = SizeRule.FROM_ITSELF;
	this.font = font;
	// Must be set before setTextAndWidth, because layoutText divides the width by this scale.
	fontScaleProperty.setFloat(1f);
	textBlock = new TextBlock();
	BaseUiFactory fx = BaseUiFactory.getInstance();
	textBlock.setAlignment(fx.verticalAlign);
	textPadding = fx.defaultPadding;
	setTextAndWidth(text, width);
	setReady(true);
}

/**
 * Outlines the widest line plus padding, over the full widget height. The colour has zero in its
 * low 24 bits and the widget's alpha bits in the top byte. Nothing is drawn when the text width or
 * the height is zero.
 */
private void drawBackdrop (Graphics g, float x, float y) {
	float lineWidth = getTextWidth();
	float height = heightProperty.getFloatValue();
	if (lineWidth <= 0 || height <= 0) return;
	float left = x;
	Alignment align = justify;
	if (align != Alignment.MIN) {
		 // Moves the left edge by the spare width (widget width minus text width) scaled to the
		 // justification's anchor.
		 left += align.scaleToAnchor(widthProperty.getFloatValue() - getTextWidth());
	}
	float ascend = font.getLineHeight();
	float paddedWidth = lineWidth + textPadding;
	float halfPadding = textPadding / 2;
	// Starts half the padding to the left, so the padding is split evenly on both sides of the
	// text.
	float startX = left - halfPadding + 0;
	float startY = y + 0;
	float textWidth = paddedWidth;
	float textHeight = height;
	g.outlineRect(startX, startY, textWidth, textHeight, (getAlphaBits() << 24));
}

/**
 * Used by toString: keeps at most 16 characters and marks a cut with "...".
 */
private String truncatedText() {
	String src = textBlock.getText();
	return src.length() > 16 ? src.substring(0, 16) + "...": src;
}


public float getTextWidth () {
	return textBlock.getMaxLineWidth();
}

protected TextBlock getTextBlock () {
	return textBlock;
}
@Override
public String getRawText () {
	return textBlock.getText();
}

public void setFont (SizeUnit size) {
	textBlock.setAlignment(size);
	updateHeight();
}

private void layoutText (String text) {
	float fontScale = fontScaleProperty.getFloat();
	// Width in unscaled font units. At width 200, scale 2 and padding 10 this gives (200 - 10) / 2 =
	// 95.
	float inner = (widthProperty.getFloat() - padding.getHorizontal()) / fontScale;
	// TextBlock works in unscaled font units, so updateHeight multiplies its height by the font
	// scale.
	textBlock.layout(font, text, inner);
	displayCharCount.setInt(text.length());
	updateHeight();
}

/**
 * Sets the height to the laid-out text now.
 */
public void fitToContent () {
	updateHeight();
}

/**
 * Height is the text height times the scale plus the vertical padding, for example 40 * 1.5 + 8 =
 * 68. It is written, and the layout invalidated, only when the value changes.
 */
private void updateHeight () {
	float newHeight = textBlock.getTotalHeight() * fontScaleProperty.getFloat() + padding.getVertical();
	if (heightProperty.getFloatValue() != newHeight) {
		heightProperty.setFloat(newHeight);
		invalidateLayout();
	}
}

@Override
protected void drawSelf (Graphics g2, float x, float y) {
	ShaderProgram previousShader = g2.getShader();
	g2.setShader(shader);
	float x2 = x + getViewX();
	float y2 = y + getViewY();
	Renderer hook = preDrawHook;
	if (drawOverlayFirst && hook != null) {
		hook.render(g2, x2, y2);
	}
	TextHighlight highlight = textHighlight;
	if (highlight != null && !highlight.visible) {
		highlight.draw(g2, x2, y2);
	}
	if (overlay != null && !overlayOnTop) {
		overlay.matchSizeOf(this);
		overlay.drawWithEffects(g2, x2 - padding.left, y2 - padding.top);
	}
	boolean opaque = getAlphaBits() != 0;

	if (opaque) {
		drawBackdrop(g2, x2, y2);
	}

	// The paint colour and scale are saved so they can be restored in reverse order after the text
	// is drawn at the origin.
	int color = g2.getPaintARGB();
	float scaleX = g2.getScaleX();
	float scaleY = g2.getScaleY();
	// The translation is in scaled units, so the position is multiplied by the current scale: x2 =
	// 10 at scale 2 translates by 20.
	float lastX = scaleX * x2;
	float lastY = scaleY * y2;
	int atr = alphaProperty.getInt();
	int argb = ColorUtil.applyAlpha(atr, font.getColor());
	g2.setPaintARGB(argb);
	g2.translate(lastX, lastY);
	g2.setScaleXY(fontScaleProperty.getFloat() * scaleX,
		fontScaleProperty.getFloat() * scaleY);
	// The font's own colour handling is off only for this draw call and is switched back on right
	// after it.
	font.setApplyColor(false);
	textBlock.draw(g2, 0, 0, justify.toFlag());
	font.setApplyColor(true);
	g2.setScaleXY(scaleX, scaleY);
	g2.translate(-lastX, -lastY);
	g2.setPaintARGB(color);
	TextHighlight lateHighlight = textHighlight;
	if (lateHighlight != null && lateHighlight.visible) {
		lateHighlight.draw(g2, x2, y2);
	}
	if (overlay != null && overlayOnTop) {
		overlay.matchSizeOf(this);
		overlay.drawWithEffects(g2, x2 - padding.left, y2 - padding.top);
	}
	// The hook runs here only if it did not already run before the text, so it runs once per draw.
	if (!drawOverlayFirst) {
		Renderer lateHook = preDrawHook;
		if (lateHook != null) {
			lateHook.render(g2, x2, y2);
		}
	}

	g2.setShader(previousShader);
}

public void setTextAndWidth(String text, float width) {
	if (text == null) text = "";
	// A width of zero or less means the text's own scaled width: a 50-wide string at scale 2 gives
	// 100, then 110 with 10 padding.
	float width2 = width <= 0 ? font.getStringWidth(text) * fontScaleProperty.getFloat() : width;
	updatingText = false;
	float newPaddedWidth = width2 + padding.getHorizontal();
	if (widthProperty.getFloatValue() != newPaddedWidth) widthProperty.setFloat(newPaddedWidth);
	updatingText = true;
	layoutText(text);
}

/**
 * Stores the width minus the horizontal padding and zeroes the layout weight that the constructor
 * set to 1.
 */
public void setWidth (float newWidth) {
	widthProperty.setFloat(newWidth - padding.getHorizontal());
	layoutWeightX = 0;
}

@Override
public String getText () {
	return getRawText();
}

@Override
public void setText (String text) {
	// Passes the current width minus the padding, which setTextAndWidth adds back, so the width
	// stays the same. The exception is a width of zero or less, which makes it measure the text.
	setTextAndWidth(text, widthProperty.getFloatValue() - padding.getHorizontal());
}

@Override
public void onPropertyChanged (Event event) {
	super.onPropertyChanged(event);
	if (!updatingText) return;
	if (event == fontScaleProperty || event == widthProperty) {
		layoutText(textBlock.getText());
	}
}

@Override
public void updateFrame (int flags) {
	super.updateFrame(flags);
	fontScaleProperty.applyFlags(flags);
	displayCharCount.applyFlags(flags);
}

@Override
public boolean onKeyEvent (Direction direction, boolean pressed) {
	// Only vertical keys scroll: they move the nearest ScrollViewport by one font-scale step,
	// clamped to its view range.
	if (direction.isHorizontal()) return false;
	ScrollViewport panel = findParentOfType();
	if (panel == null) return false;
	if (!panel.isDraggableY()) return false;
	float moveDiff = direction.isHorizontal() ? 0 : direction == Direction.UP ? -fontScaleProperty.getFloatValue()
		:fontScaleProperty.getFloatValue();
	float newY = panel.viewY.getFloatValue() + moveDiff;
	float min = panel.getMinViewY();
	float max = panel.getMaxViewY();
	newY = Math.max(min, Math.min(newY, max));
	// Returns false when the clamped position equals the current one, so the key is not consumed
	// at either end.
	if (panel.viewY.getFloatValue() == newY) return false;
	// While momentum is active, the key is still consumed but no new interpolation is started.
	if (!panel.isMomentumActive()) {
		panel.viewY.createInterpolationFromCurrentWithCurve(newY, 250, ScrollViewport.SCROLL_INTERP);
		panel.setScrollbarsFaded(true);
	}
	return true;
}

@Override
public String toString () {
	// Lists the short text, the justification when it is not MIN, the character count when it is
	// nonzero, the line height and the scale.
	StringBuilder sb = new StringBuilder();
	sb.append(super.toString());
	sb.append(" text:\"");
	sb.append(truncatedText());
	sb.append("\",");
	Alignment align = justify;
	if (align != Alignment.MIN) {
		sb.append(" fontJustify:");
		sb.append(align);
		sb.append(',');
	}
	if (displayCharCount.getInt() != 0) {
		sb.append(" numDisplayChars:");
		sb.append(displayCharCount.getInt()).append(',');
	}
	sb.append(" fontHeight:").append(font.getLineHeight());
	sb.append(" fontScale:").append(fontScaleProperty.getFloatValue());
	sb.append(',');
	return sb.toString();
}
}
