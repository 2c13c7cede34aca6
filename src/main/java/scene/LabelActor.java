/*
 * Draws one Drawable2 icon inside a widget, either as is or scaled to a target size, with optional
 * centring, alignment, tint and a temporary shader. setIcon sorts the icon by getIndexCount: a
 * count of 1 is kept as a NinePatchSprite in imageRef, 2 as an AnimPlayer in linkedContainer, any
 * other count in neither. It also resizes any unlocked axis to the icon plus padding. drawSelf
 * picks between a direct draw and writeScaled. updateFrame advances linkedContainer and can move
 * that player's position into the widget's own x and y.
 */
package scene;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.AnimOwner;
import anim.Animation;
import anim.AnimPlayer;
import anim.Drawable2;
import anim.NinePatchSprite;
import anim.Size;
import anim.ColorUtil;
import app.binding.IntProperty;
import app.layout.SizeRule;
import app.render.GameApplication;
import app.render.Graphics;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;

public class LabelActor extends Widget {

	private boolean centerContent;
	public Drawable2 icon;
	public AnimPlayer linkedContainer;
	public NinePatchSprite imageRef;
	public boolean pendingLayout2;
	public int frame = 0;
	public boolean needsRelayout = true;
	public boolean autoUpdate = true, flipped = false;
	public int tint = 0xFFFFFF;
	private float alpha = 1f;
	private Alignment horizontalAlign = Alignment.MIN, verticalAlign = Alignment.MIN;
	private float scaleFactor = 1;
	public GameApplication batch;
	private boolean hideWhenEmpty;
	private boolean keepAspect;
	/** The alpha (0 to 255) that the tint is drawn with. */
	public final IntProperty colorProperty = new IntProperty("color", this, 255);
	
	/**
	 * Passes the owner's anim set to the Animation constructor, which wraps it in a new AnimPlayer
	 * at the given index.
	 */
	public LabelActor(AnimOwner s, int frame) {
		this(s.getAnimSet(), frame);
	}

	public LabelActor(Animation set, int i) {
		this(new AnimPlayer(set, i));
	}

	/**
	 * Both axes use SizeRule.FROM_ITSELF, and setIcon here gives the widget its first width and
	 * height from the icon.
	 */
	public LabelActor(Drawable2 particleName) {
		super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
		this.batch = SceneManager.getApp();
		setIcon(particleName);
	}

	@Override
	protected void drawSelf(Graphics g, float x, float y) {
		if (icon == null) {
			return;
		}
		// The filter state is saved so it can be put back at the end; when flipped, the filter is
		// set to !flipped, which is false, for this draw.
		boolean linearStatePrev = g.isLinearFilter();
		if (flipped) {
			g.setLinearFilter(!flipped);
		}
		x += getViewX();
		y += getViewY();
		// The linked player's position is added to the draw point, so moving the player moves the
		// icon without moving the widget.
		AnimPlayer container = linkedContainer;
		if (container != null) {
			x += container.getPosX();
			y += container.getPosY();
		}
		// With a linked player, the shader goes on that player's Animation instead of on g. The
		// restore block after the draw follows the same branches, so the old shader returns to the
		// place it was taken from.
		ShaderProgram oldShader = null;
		if (shader != null) {
			if (container != null) {
				Animation animSet = container.getAnimSet();
				if (animSet != null) {
					oldShader = animSet.shader;
					animSet.shader = (shader);
				}
			} else {
				oldShader = g.getShader();
				g.setShader(shader);
			}
		}
		// Width comes from getBottomMarginAt and height from getLeftMarginAt at the current frame,
		// the same pair setIcon uses for sizing.
		float contentW = icon.getBottomMarginAt(frame);
		float contentH = icon.getLeftMarginAt(frame);
		float targetW, targetH;
		// A scale of 1 uses the widget's own size as the target; any other scale gives content
		// times scale, e.g. content 40x20 at scale 2 gives a 80x40 target.
		if (scaleFactor == 1) {
			targetW = widthProperty.getFloatValue();
			targetH = heightProperty.getFloatValue();
		} else {
			targetH = scaleFactor * contentH;
			targetW = contentW * scaleFactor;
		}
		float innerW = targetW - padding.getHorizontal();
		float innerH = targetH - padding.getVertical();

		int modColour = colorProperty.getInt();
		int targetColour = ColorUtil.applyAlpha(modColour, tint);

		boolean scaled;
		// The scaled path runs only while needsRelayout is set and the scale is not 1 or the inner
		// size differs from the content. Example: inner area 100x50 with content 50x50 gives
		// scaleX 2 and scaleY 1, or 1 and 1 when keepAspect takes the smaller.
		if (!needsRelayout || (scaleFactor == 1 && innerW == contentW && innerH == contentH)) {
			scaled = false;
		} else {
			scaled = true;
		}
		float scaleX, scaleY;
		if (scaleFactor != 1) {
			scaleY = scaleX = scaleFactor;
		} else {
			scaleX = innerW / contentW;
			scaleY = innerH / contentH;
			if (keepAspect) {
				scaleX = scaleY = Math.min(scaleX, scaleY);
			}
		}
		if (scaled) {
			writeScaled(g, x, y, targetW, targetH, contentW, contentH, targetColour, scaleX, scaleY);
		} else {
			// Unscaled path: alignment other than MIN adds the anchor share of the leftover space,
			// target size minus content size.
			if (centerContent) {
				x -= icon.getOffsetXAt(frame);
				y -= icon.getOffsetYAt(frame);
			}
			if (horizontalAlign != Alignment.MIN)
				x += horizontalAlign.scaleToAnchor(targetW - contentW);

			if (verticalAlign != Alignment.MIN)
				y += verticalAlign.scaleToAnchor(targetH - contentH);
			icon.drawWithState(g, x, y, frame, targetColour);
		}
		if (shader != null) {
			if (container != null) {
				Animation animSet = container.getAnimSet();
				if (animSet != null) {
					animSet.shader = oldShader;
				}
			} else {
				g.setShader(oldShader);
			}
		}
		if (flipped && linearStatePrev) {
			g.setLinearFilter(linearStatePrev);
		}
	}

	/**
	 * A fit scale other than 1 turns needsRelayout on, so the next drawSelf can take the scaled
	 * path.
	 */
	@Override
	public float fitScale(float targetW) {
		float score = super.fitScale(targetW);
		if (score != 1) {
			needsRelayout = true;
		}
		return score;
	}

	/**
	 * Draws the icon with a scaled transform; w and h are the target size before
	 * padding is taken off.
	 */
	private void writeScaled(Graphics g, float x, float y, float w, float h, float contentW, float contentH,
			int colour2, float scaleX, float scaleY) {
		// The centring offset is multiplied by the scale because the icon is drawn under the new
		// scale. Alignment is measured against widget size minus w and h, which is zero when
		// scaleFactor is 1 and w and h are the widget size.
		if (centerContent) {
			x -= icon.getOffsetXAt(frame) * scaleX;
			y -= icon.getOffsetYAt(frame) * scaleY;
		}
		if (horizontalAlign != Alignment.MIN) {
			float contentParentDiffW = widthProperty.getFloatValue() - w;
			x += horizontalAlign.scaleToAnchor(contentParentDiffW);
		}

		if (verticalAlign != Alignment.MIN) {
			float contentParentDiffH = heightProperty.getFloatValue() - h;
			y += verticalAlign.scaleToAnchor(contentParentDiffH);
		}
		// The position is converted with g's current scale before setScaleXY replaces it. The icon
		// is then drawn at 0,0 after the translate, and the saves are undone in reverse order:
		// popTranslate, then pushScale.
		float worldX = x * g.getScaleX();
		float worldY = y * g.getScaleY();
		g.saveScale();
		g.setScaleXY(scaleX, scaleY);
		g.saveTranslate();
		{
			g.translate(worldX, worldY);
			icon.drawWithState(g, 0, 0, frame, colour2);
		}
		g.popTranslate();
		g.pushScale();
	}

	@Override
	public float getLeftBound() {
		// The right margin plus extraX is scaled by widget width over the icon's min height, which
		// is at least 1. E.g. margin 10, width 60, min height 30 adds 20. With no icon, only
		// getViewX() is returned.
		float preferredWidth = widthProperty.getFloatValue();
		float iconHeight = icon == null ? 0 : Math.max(1, icon.getMinHeight());
		float iconRight = icon == null ? 0 : icon.getRightMargin() + extraX;
		return getViewX() + (iconHeight != 0 ? iconRight * preferredWidth / iconHeight : iconRight);
	}

	@Override
	public float getTopBound() {
		// Same scaling on the vertical axis: top margin plus extraY, times widget height over
		// bottom margin, which is at least 1.
		float preferredHeight = heightProperty.getFloatValue();
		float iconWidth = icon == null ? 0 : Math.max(1, icon.getBottomMargin());
		float iconTop = icon == null ? 0 : icon.getTopMargin() + extraY;
		return getViewY() + (iconWidth != 0 ? iconTop * preferredHeight / iconWidth : iconTop);
	}

	@Override
	public void updateFrame(int displayFlags) {
		super.updateFrame(displayFlags);
		AnimPlayer container = linkedContainer;
		// The linked player is advanced only while autoUpdate is set. A false result removes the
		// widget when hideWhenEmpty is set. pendingLayout2 then moves the player's position into
		// the widget.
		if (container != null && autoUpdate) {
			boolean result = container.update(displayFlags);
			if (!result) {
				if (hideWhenEmpty) {
					removeFromParent();
				}
			}
			if (pendingLayout2) {
				applyOffsets();
			}
		}
	}

	public Drawable2 getIcon() {
		return icon;
	}

	/**
	 * The icon size is fitted into max by targetHeight, then centred with side padding
	 * (targetHeight - width) / 2 and (targetHeight + 1 - width) / 2. E.g. targetHeight 32 and
	 * width 20 give 6 and 6.5.
	 */
	public void sizeToFit(float max, float targetHeight) {

		Drawable2 icon = this.getIcon();
		if (icon == null) {
			return;
		}

		float itemWidth = icon.getMinHeight();
		float itemHeight = icon.getBottomMargin();
		Size s = new Size(itemWidth, itemHeight);
		s.scaleToFit(max, targetHeight);

		setCenterContent(true);
		this.needsRelayout = true;
		this.setHorizontalAlign(Alignment.CENTER);
		this.padding.left = (targetHeight - s.width) / 2;
		this.padding.right = (targetHeight + 1 - s.width) / 2;
		setSizeInternal(s.width + padding.getHorizontal(), s.height + padding.getVertical());
		resetPolicy();
	}

	/**
	 * Unlike sizeToFit, this unlocks the size first, scales to fill rather than fit, and clears
	 * horizontal padding.
	 */
	public void sizeToExact(float max, float targetHeight) {

		Drawable2 icon = this.getIcon();
		if (icon == null) {
			return;
		}

		unlockSize();
		float itemWidth, itemHeight;
		itemWidth = icon.getMinHeight();
		itemHeight = icon.getBottomMargin();
		Size s = new Size(itemWidth, itemHeight);
		s.scaleToFill(max, targetHeight);

		setCenterContent(true);
		this.needsRelayout = true;
		this.setHorizontalAlign(Alignment.CENTER);
		this.padding.left = this.padding.right = 0;
		setSizeInternal(s.width + padding.getHorizontal(), s.height + padding.getVertical());
		resetPolicy();
	}

	/**
	 * Any scale other than 1 makes drawSelf size the icon from its own size rather than from the
	 * widget.
	 */
	public void setScale(float scale) {
		scaleFactor = scale;
	}

	public void setHorizontalAlign(Alignment scaleToXAlign) {
		horizontalAlign = scaleToXAlign;

	}

	public void setVerticalAlign(Alignment alignY) {
		verticalAlign = alignY;
	}

	public void setCenterContent(boolean b) {
		centerContent = b;

	}

	/**
	 * The casts rely on the index count matching the type. has stays false for a null icon, or for
	 * a player whose anim index is -1, and then unlocked axes shrink to padding alone.
	 */
	public void setIcon(Drawable2 skinIcon) {
		icon = skinIcon;
		boolean has=false;
		switch (icon == null ? 0 : icon.getIndexCount()) {
		case 1:
			has = true;
			imageRef = (NinePatchSprite) icon;
			linkedContainer = null;
			break;
		case 2:
			linkedContainer = (AnimPlayer) icon;
			imageRef = null;
			has = linkedContainer.getAnimIndex() != -1;
			break;
		default:
			imageRef = null;
			linkedContainer = null;
			has = icon != null;
		}
		float w = has?icon.getBottomMarginAt(frame):0;
		float h = has?icon.getLeftMarginAt(frame):0;
		if (isWidthUnlocked()) {
			widthProperty.setFloat(w + padding.getHorizontal());
		}
		if (isHeightUnlocked()) {
			heightProperty.setFloat(h + padding.getVertical());
		}
	}

	public void applyOffsets() {
		// Needs linkedContainer to be non-null. Zeroing the player's position afterwards keeps
		// drawSelf from adding the same offset a second time.
		xProperty.setFloat(xProperty.getFloat() + linkedContainer.getPosX());
		yProperty.setFloat(yProperty.getFloat() + linkedContainer.getPosY());
		linkedContainer.setPosX(0);
		linkedContainer.setPosY(0);
	}


	public Drawable2 getImage() {
		return icon;
	}

	public void setSprite(NinePatchSprite sprite) {
		setIcon(sprite);
	}

	/** Sizes the widget to its icon again. */
	public void updateSize() {
		// Runs setIcon again with the current icon to redo the sizing from it.
		setIcon(icon);
	}

	public void setSize(float width, float height) {
		setSizeInternal(width, height);
	}

	/** Keeps the size set; the icon no longer resizes the widget. */
	public void lockSize() {
		unlockSize();
	}

	public void resetSize() {
		resetPolicy();
	}

	public void setMaxSize(float width, float height) {
		// Goes through sizeToFit, so this also turns on centring, centre alignment and the fitted
		// padding.
		sizeToFit(width, height);
	}

	public void setMinWidth(float width) {
		widthProperty.setMinimum(width);
	}

	/** Scales the icon to the widget's size. */
	public void setFitToBounds(boolean fit) {
		// needsRelayout starts true, and fitScale can turn it back on.
		needsRelayout = fit;
	}

	/** Scales the icon by the same factor on both axes when it is fitted. */
	public void setKeepAspect(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}

	public void draw(Graphics g, float x, float y) {
		// This and the other draw methods below all go to drawWithEffects.
		drawWithEffects(g, x, y);
	}

	public void drawAt(Graphics g, float x, float y) {
		drawWithEffects(g, x, y);
	}

	public void drawLabel(Graphics g, float x, float y) {
		drawWithEffects(g, x, y);
	}

	public void render(Graphics g, float x, float y) {
		drawWithEffects(g, x, y);
	}
}
