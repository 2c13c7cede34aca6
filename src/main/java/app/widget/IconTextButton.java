/*
 * A button made of an optional icon and an optional wrapped text label, placed side by side in a
 * horizontal stack over a nine-patch background. Children are ordered by zOrder values taken from
 * iconWidth and labelWidth. ensureIconSet and ensureLabel create a missing child on demand, so
 * setters work before either child exists. validateLayout adds a spacer between icon and label
 * once both have content, caps the label's width to what is left of the available width, and sizes
 * the button to its anchor frame when alignXToPointer or alignYToPointer is set. Drawing adds an
 * idle background, a badge and a scaled label to the parent's drawing.
 */
package app.widget;

import java.util.ArrayList;

import anim.Drawable2;
import anim.MarkupFont;
import anim.NinePatchLayout;
import app.binding.BooleanProperty;
import app.binding.Event;
import app.binding.FloatProperty;
import app.render.Graphics;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.screen.ScreenInsets;
import scene.LabelActor;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;

public class IconTextButton extends StateBackground {
	/**
	 * In toggle or radio mode, setSelected shows enabledColor on the icon when selected and
	 * disabledColor when deselected. Both are set by setColors.
	 */
	private Drawable2 disabledColor, enabledColor;
	private Widget icon;
	/**
	 * Spacer between icon and label. validateLayout creates it once, and only after both have
	 * content.
	 */
	private Gap arrow;
	private WrappedTextLabel label;
	private MarkupFont font;
	private BaseTextWidget listener;
	/**
	 * Gap width used for the spacer, also subtracted beside the icon in wrapText. It starts as the
	 * factory margin.
	 */
	private float rowHeight;
	/** when false, the main image keeps the enabled alpha while the button is disabled */
	private boolean alphaWhenDisabled = true;
	/** z-order given to the label and to the icon */
	private int labelWidth = 200, iconWidth = 100;
	public boolean alignXToPointer = false;
	public boolean alignYToPointer = false;
	public NinePatchLayout anchor;
	/** When true, a red badge marks the button's top right corner. */
	public final BooleanProperty badgeVisibleProperty = new BooleanProperty("badgeVisible");
	/** Scale of the label's text, drawn about the label's centre; 1 draws it as measured. */
	public final FloatProperty textScale = new FloatProperty("textScale", 1f);
	/** Drawn behind the button while it is neither pressed nor selected. */
	public Widget idleBackground;
public IconTextButton () {
	this("");
}
/** optionally adds a label */
public IconTextButton (String caption) {
	this(null, BaseUiFactory.getInstance().frameStyle, caption);
}
public IconTextButton(MarkupFont font, String caption) {
	this(null, font, caption);
}

public IconTextButton (Widget icon) {
	this(null, icon);
}

public IconTextButton (NinePatchLayout anchor, Widget icon) {
	this(anchor, BaseUiFactory.getInstance().frameStyle, "", icon);
}
public IconTextButton (NinePatchLayout anchor, MarkupFont font, String caption) {
	this(anchor, font, caption, null);
}
public IconTextButton (NinePatchLayout anchor, MarkupFont font, String caption, Widget icon) {
	initialize(anchor, font, caption, icon);
	// initialize has already applied this frame through setAnchor; the field keeps it for the
	// pointer-aligned sizing in validateLayout.
	this.anchor = anchor;
}

private void initialize (NinePatchLayout drawables, MarkupFont font, String caption, Widget icon) {
	this.policyWidth = policyHeight = SizeRule.FROM_CHILDREN;
	setReady(true);
	setLoaded(true);
	rowHeight = BaseUiFactory.getInstance().margin;
	LayoutBase layout = new HorizontalStack();
	setLayout(layout);
	layout.setAnchors(Alignment.MIN, Alignment.CENTER);
	layout.childrenForcedToMaxHeight = false;
	setAnchor(drawables);
	this.icon = icon;
	this.font = font;
	// A null or empty caption creates no label; ensureLabel can add one later.
	this.label = caption == null || caption.length() == 0 ? null : new WrappedTextLabel(font, caption);
	appendDebugTag(caption);
	if (icon != null) {
		icon.zOrder = iconWidth;
		addChild(icon);
	}
	WrappedTextLabel cl = label;
	if (cl != null) {
		cl.zOrder = labelWidth;
		addChild(cl);
	}
}

@Override
protected void appendExtraInfo (StringBuilder info) {
	super.appendExtraInfo(info);
	info.append(" text:\"");
	info.append(labelPreview());
	info.append("\",");
	if (icon != null) {
		info.append(" icon:");
		info.append("yes");
		info.append(',');
	}
	if (padding.getHorizontal() != 0 || padding.getVertical() != 0) {
		info.append(" margin:");
		info.append(padding);
		info.append(',');
	}
	if (alphaWhenDisabled) {
		info.append(" backgroundAlphaChangedWhenDisabled:");
		info.append(alphaWhenDisabled);
		info.append(',');
	}
	info.append(" fontHeight:");
	info.append(font.getLineHeight());
}

public void setIconSelected (boolean arrowShown) {
	// Creates an empty LabelActor icon if there is none; only LabelActor icons take the flag.
	ensureIconSet(null);
	if (icon instanceof LabelActor) {
		LabelActor b = (LabelActor)icon;
		b.setCenterContent(arrowShown);
	}
}

@Override
public void setSelected(boolean sel) {
	// Returns early when the state is unchanged, so neither the background nor the icon is
	// touched.
	if (isSelected() == sel) {
		return;
	}
	super.setSelected(sel);
	updateBackground();
	// Swaps the icon only when an icon exists and both colours were given.
	if ((isToggleMode() || isRadioMode())
		&& icon != null
		&& disabledColor != null && enabledColor != null) {
		setIconColor(sel ? enabledColor : disabledColor);
	}
}

/**
 * A LabelActor icon gets the new drawable only when it differs. With no icon, a LabelActor is
 * created; an icon of another type is left as it is.
 */
public void setIconColor (Drawable2 state) {
	if (icon instanceof LabelActor) {
		LabelActor lb = (LabelActor)icon;
		Drawable2 existing = lb.getIcon();
		if (existing != state) {
			lb.setIcon(state);
			layoutIfNeeded();
		}
	} else {
		layoutIfNeeded();
		ensureIconSet(state);
	}
}

private void ensureIconSet (Drawable2 state) {
	if (icon == null) {
		setIcon(new LabelActor(state));
	}
}

@Override
public void validateLayout() {
	float minWidth = computeAvailableWidth();
	LayoutBase pad = this.getLayout();
	Widget ic = icon;
	// The spacer is added once, when the icon has nonzero width and the label has text. Its zOrder
	// sits midway: icon 100 and label 200 give 150, which puts it between them.
	if (pad instanceof HorizontalStack && arrow == null) {
		if (ic != null && ic.widthProperty.getFloatValue() != 0) {
			WrappedTextLabel cl = label;
			if (cl != null && cl.getRawText().length() > 0) {
				arrow = addHorizontalSpacer(rowHeight);
				arrow.zOrder = (ic.zOrder + cl.zOrder) / 2;
				addChild(arrow);
			}
		}
	}
	clampLabelWidth(minWidth);
	if (alignXToPointer) {
		// On a wider screen, only MIN or MAX horizontal anchors add the refreshed edge offset to
		// the frame width; other anchors leave the size unchanged. Narrower screens use the frame
		// size as it is.
		if (SceneManager.getInstance().isScreenWider()) {
			//if leaning to left
			if (anchorX == Alignment.MIN) {
				float width = anchor.totalWidth;
				ScreenInsets.refresh();
				setSizeInternal(width + ScreenInsets.edgeOffset, anchor.totalHeight);
				//alignment is on right
			} else if (anchorX == Alignment.MAX) {
				float width = anchor.totalWidth;
				ScreenInsets.refresh();
				setSizeInternal(width + ScreenInsets.edgeOffset, anchor.totalHeight);
			}
		} else {
			setSizeInternal(anchor.totalWidth, anchor.totalHeight);
		}
	} else if (alignYToPointer) {
		// alignYToPointer adds the refreshed edge offset to the frame height instead.
		float newWidth = anchor.totalWidth;
		float height = anchor.totalHeight;
		ScreenInsets.refresh();
		float newHeight = height + ScreenInsets.edgeOffset;
		setSizeInternal(newWidth, newHeight);
	}
	// A button sized to its frame lays out its icon and label in that size, not in theirs.
	if (alignXToPointer || alignYToPointer) {
		policyWidth = SizeRule.FROM_ITSELF;
	}
	super.validateLayout();
}

/**
 * Acts only when the label is a child and maxWidthLimit is nonzero, which initDefaults sets. For
 * example, limit 400 with both paddings 10, icon 64 and spacer 8, and gaps 2 * 4 gives used 80, so
 * the label is capped at 300.
 */
private void clampLabelWidth (float widthLimit) {
	LayoutBase layout = getLayout();
	WrappedTextLabel cl = label;
	if (cl != null && layout.maxWidthLimit != 0 && hasChild(cl)) {
		int othersWidth = 0, usedWidth;
		if (layout instanceof HorizontalStack) {
			for (Widget child : children) {
				if (child != label) {
					// othersWidth is an int, so the fraction is dropped at each addition.
					othersWidth += child.widthProperty.getFloatValue();
				}
			}
		} else {
			// Layouts other than a horizontal stack count only the gaps.
			othersWidth = 0;
		}
		usedWidth = (int)(othersWidth + Math.max(0, children.size() - 1) * layout.gapX);
		float labelLimit = widthLimit - layout.padding.getHorizontal() - padding.getHorizontal() - usedWidth;
		if (label.widthProperty.getFloatValue() > labelLimit) {
			label.widthProperty.setFloat(labelLimit);
		}
	}
}

/**
 * MIN puts the icon at zOrder 100 and the label at 200; any other mode swaps them. Both are
 * created first if missing.
 */
public void setJustify(Alignment mode) {
	ensureIconSet(null);
	ensureLabel("");
	int w1 = mode == Alignment.MIN ? 100: 200;
	iconWidth = w1;
	int w2 = mode == Alignment.MIN ? 200: 100;
	labelWidth = w2;
	Widget ic = icon;
	ic.zOrder = w1;
	label.zOrder = w2;
	this.addChild(ic);
	this.addChild(label);
	layoutIfNeeded();
}

public void setIconWidth(int iconRatio) {
	// Sets the label's zOrder to the given value and re-adds the label only when that value
	// changes.
	if (label == null) ensureLabel("");
	if (label.zOrder != iconRatio) {
		label.zOrder = iconRatio;
		addChild(label);
	}
}

/**
 * A new label gets the alpha for the current enabled state and the zOrder held in labelWidth.
 */
private void ensureLabel (String value) {
	if (label == null) {
		label = new WrappedTextLabel(font, value);
		label.alphaProperty.setInt(enabledProperty.getBoolean() ? alphaValueEnabled : alphaValueDisabled);
		label.zOrder = labelWidth;
		addChild(label);
	}
}

public void setLabelWidth (int labelRatio) {
	ensureLabel("");
	// The value is passed on unchanged to the label's setColor.
	label.setColor(labelRatio);
}
public void setHorizontalAlign (Alignment v) {
	LayoutBase layout = getLayout();
	setAlignment(v, layout.getVerticalAnchor());
}
public void setVerticalAlign (Alignment v) {
	LayoutBase layout = getLayout();
	setAlignment(layout.getHorizontalAnchor(), v);
}

public void setAlignment (Alignment h, Alignment v) {
	LayoutBase layout = getLayout();
	// The anchors are changed, and the layout redone, only when one of them differs.
	if (layout.getHorizontalAnchor() != h || layout.getVerticalAnchor() != v) {
		layout.setAnchors(h, v);
		layoutIfNeeded();
	}
}

/**
 * Non-empty text creates the label if needed; empty text never creates one. Returns true only when
 * an existing label's text changed, so empty text with no label returns false.
 */
public boolean setText (String a) {
	boolean result = false;
	if (a == null || a.length() == 0) {
		a = "";
	} else {
		ensureLabel("");
		result = true;
	}
	WrappedTextLabel cl = label;
	if (cl != null) {
		result = !cl.getRawText().equals(a);
		if (result) {
			cl.setText(a);
			layoutIfNeeded();
		}
	}
	return result;
}

public Widget getIcon () {
	return icon;
}

/**
 * Replaces the old icon child. The new icon takes the alpha for the enabled state and the zOrder
 * in iconWidth; null just removes the old one.
 */
public void setIcon (Widget widget) {
	Widget ic = icon;
	if (ic != null) {
		removeChild(ic);
	}
	icon = widget;
	if (widget != null) {
		widget.alphaProperty.setInt(enabledProperty.getBoolean() ? alphaValueEnabled : alphaValueDisabled);
		widget.zOrder = iconWidth;
		addChild(widget);
	}
	layoutIfNeeded();
}
/**
 * The first drawable is both the initial icon and the deselected colour. Toggle mode lets
 * setSelected swap the two.
 */
public void setColors (Drawable2 state, Drawable2 enabledColor) {
	setIcon(new LabelActor(state));
	this.disabledColor = state;
	this.enabledColor = enabledColor;
	setToggleMode(true);
}

/**
 * Leaves toggle mode for radio mode and joins the shared group list.
 */
public void addTo (ArrayList<StateBackground> casBackgrounds) {
	setToggleMode(false);
	setRadioMode(true);
	setRadioGroup(casBackgrounds);
	casBackgrounds.add(this);
}

public void initDefaults () {
	setDebugTag("");
	policyWidth = policyHeight = SizeRule.FROM_CHILDREN;
	unlockHeight();
	setAlignment(Alignment.CENTER, Alignment.CENTER);
	relayoutSoon();
	LayoutBase layout2 = getLayout();
	// The minimum width becomes the current width. The maximum width is the larger screen side,
	// which turns on the label clamping in clampLabelWidth.
	layout2.minWidthLimit = widthProperty.getFloatValue();
	layout2.maxWidthLimit = Math.max(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
	policyWidth = SizeRule.FROM_ITSELF;
	layoutWeightX = 1;
	resetHeightPolicy();
	setReady(false);
	// Clears the flag with value 4, as applyCompactStyle does.
	layoutFlags &= ~4;
	active = false;
}

public MarkupFont getFont () {
	return font;
}

@Override
public void onPropertyChanged (Event binding) {
	super.onPropertyChanged(binding);
	// The background is updated whenever the enabled state changes.
	if (binding == enabledProperty) {
		updateBackground();
	}
}

private String labelPreview () {
	WrappedTextLabel cl = label;
	String res = cl == null ? "" : cl.getRawText();
	if (res.length() > 16) {
		res = res.substring(0, 16) + "...";
	}
	return res;
}

@Override
protected void updateAlpha () {
	super.updateAlpha();
	// When alphaWhenDisabled is false, the main overlay gets the enabled alpha back after the
	// parent applied the state's alpha.
	if (!alphaWhenDisabled) {
		Widget mainOverlay = getMainOverlay();
		if (mainOverlay != null) {
			mainOverlay.alphaProperty.setInt(alphaValueEnabled);
		}
	}
}

@Override
protected void drawSelf (Graphics g, float x, float y) {
	Widget idle = idleBackground;
	// The idle background is placed by its own anchors within this button's size.
	if (idle != null && !isPressed() && !isSelected()) {
		idle.drawWithEffects(g, x + idle.anchorX.anchorOffsetFor(widthProperty), y + idle.anchorY.anchorOffsetFor(heightProperty));
	}
	super.drawSelf(g, x, y);
	if (badgeVisibleProperty.getBoolean()) {
		// The badge is an opaque red square, one factory margin wide, in the top right corner.
		float size = BaseUiFactory.getInstance().margin;
		g.fillRect(x + widthProperty.getFloatValue() - size, y, size, size, 0xFFE00000);
	}
}

@Override
protected void drawChildren (Graphics g, float x, float y) {
	float scale = textScale.getFloat();
	WrappedTextLabel cl = label;
	// A scale of 1, a missing label or a label that is not a child uses plain drawing. Otherwise
	// the label is drawn after all other children.
	if (scale == 1f || cl == null || cl.getParent() != this) {
		super.drawChildren(g, x, y);
		return;
	}
	for (int i = 0; i < getChildCount(); i++) {
		Widget child = getChild(i);
		if (child != cl) {
			child.drawWithEffects(g, x, y);
		}
	}
	// Scales the label about its centre: a point p of the label lands at x + c + scale * (p - c).
	float cx = cl.xProperty.getFloat() + cl.widthProperty.getFloat() / 2;
	float cy = cl.yProperty.getFloat() + cl.heightProperty.getFloat() / 2;
	float scaleX = g.getScaleX();
	float scaleY = g.getScaleY();
	// Worked case: centre cx = 50, scale 2 and x = 0 translate by -50, so the centre maps to -50 +
	// 2 * 50 = 50 and stays in place.
	float tx = scaleX * (x + cx * (1 - scale));
	float ty = scaleY * (y + cy * (1 - scale));
	g.translate(tx, ty);
	g.setScaleXY(scale * scaleX, scale * scaleY);
	cl.drawWithEffects(g, 0, 0);
	g.setScaleXY(scaleX, scaleY);
	g.translate(-tx, -ty);
}

/** Drops the large size: the height follows the children again and both axes are centred. */
public void applyCompactStyle () {
	resetHeightPolicy();
	layoutFlags &= ~4;
	setAlignment(Alignment.CENTER, Alignment.CENTER);
}

/**
 * Breaks the label's text into lines at spaces so that each line fits beside the icon within the
 * button's width.
 */
public void wrapText () {
	WrappedTextLabel cl = label;
	if (cl == null) {
		return;
	}
	// The room is the width minus padding, minus the icon width and the spacer gap when there is
	// an icon.
	float max = widthProperty.getFloatValue() - padding.getHorizontal();
	if (icon != null) {
		max -= icon.widthProperty.getFloatValue() + rowHeight;
	}
	StringBuilder out = new StringBuilder();
	StringBuilder line = new StringBuilder();
	// Splits only on single spaces and breaks before a word that would overflow. For example, with
	// max 100, 40-wide words and a 10-wide space, "aa bb" (90) fits but adding "cc" (140) starts a
	// new line; a lone word wider than max keeps its own line.
	for (String word : cl.getRawText().split(" ")) {
		if (line.length() > 0 && font.getStringWidth(line + " " + word) > max) {
			out.append(line).append('\n');
			line.setLength(0);
		}
		if (line.length() > 0) {
			line.append(' ');
		}
		line.append(word);
	}
	cl.setText(out.append(line).toString());
}

public BaseTextWidget getListener () {
	return listener;
}

public WrappedTextLabel getLabel() {
	// Creates an empty label when there is none, so the result is never null.
	if (label == null) ensureLabel("");
	return label;
}

protected float computeAvailableWidth() {
	float availableWidth;
	Widget parent = this.parent;
	// Uses the parent's inner width when the parent is not sized from its children and that width
	// is positive; otherwise the screen width. A fixed positive own width with zero layout weight
	// overrides both.
	if (parent != null && parent.policyWidth != SizeRule.FROM_CHILDREN && parent.getInnerWidth() > 0) {
		availableWidth = parent.getInnerWidth();
	} else {
		availableWidth = SceneManager.getScreenWidth();
	}
	if ( policyWidth == SizeRule.FROM_ITSELF
		&& this.widthProperty.getFloatValue() > 0
		&& this.layoutWeightX == 0
	) {
		availableWidth = this.widthProperty.getFloatValue();
	}
	return availableWidth;
}

public LabelActor getIconWidget () {
	return icon instanceof LabelActor ? (LabelActor)icon: null;
}
/** Same as getIconWidget. */
public LabelActor getIconView () {
	return getIconWidget();
}
public String getText () {
	WrappedTextLabel cl = label;
	return cl == null ? "" : cl.getRawText();
}
@Override
public void onSelectedChanged (boolean selected) {
	updateBackground();
}

public void setListener (BaseTextWidget listener) {
	this.listener = listener;
}
public void setAlphaWhenDisabled (boolean alphaWhenDisabled) {
	this.alphaWhenDisabled = alphaWhenDisabled;
}

/** sets the background image and copies its margin into the layout padding */
public void setAnchor (NinePatchLayout mainImage) {
	// A null frame is ignored, so the current image and layout padding stay.
	if (mainImage != null) {
		setMainImage(mainImage);
		getLayout().padding.copyFrom(mainImage.outerMargin);
	}
}

public void setFont (MarkupFont font) {
	// Kept for labels created later; an existing label is switched at once.
	this.font = font;
	if (label != null) {
		label.setFont(font);
		layoutIfNeeded();
	}
}

public void setRowHeight (float scrollbarHeight) {
	// Affects only a spacer not yet created, since validateLayout builds it once; wrapText reads
	// it on every call.
	this.rowHeight = scrollbarHeight;
}
}
