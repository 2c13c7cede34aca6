/*
 * Shows an AnimPlayer inside a widget, sized from the player's frame data when the player has an
 * anim index other than -1. Each update moves the position, tint alpha and content forward. The
 * position is taken from owner3 when one is set, otherwise from the widget's own properties.
 * Finished content can remove the actor, and removal can add it to the static registry.
 */
package scene;

import java.util.ArrayList;

import app.render.GameApplication;
import app.render.Graphics;
import app.binding.IntProperty;
import app.layout.SizeRule;
import anim.AnimPlayer;
import game.scene.SceneManager;
import ui.widget.Widget;

public class SceneActor extends Widget {
	/** The alpha (0 to 255) that the content's tint is drawn with. */
	public final IntProperty colorProperty = new IntProperty("color", this, 255);

	/**
	 * Static and shared by every instance; register is its only add.
	 */
	public static ArrayList<SceneActor> registry = new ArrayList<SceneActor>();
	public AnimPlayer content;

	private boolean autoHide;
	private boolean resetOnNextUpdate;
	private boolean registerOnExit;
	private Widget owner3;

	private float scale = 1f;

	public final GameApplication batch;

	public SceneActor() {
		this(new AnimPlayer());
	}

	public SceneActor(AnimPlayer content) {
		super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
		this.batch = SceneManager.getApp();
		// content is assigned before bindContent, which leaves the size alone when the player has
		// no anim index.
		bindContent(this.content = content);
	}

	@Override
	protected void drawSelf(Graphics g, float x, float y) {
		int previousAlpha = g.getPaintAlpha();
		int alpha = colorProperty.getInt();
		// The paint alpha is changed only when it differs from the current one, and is put back
		// after the content is drawn.
		if (alpha != previousAlpha)
			g.setPaintAlpha(alpha);
		x += getViewX();
		y += getViewY();
		content.renderAt(g, x, y);
		if (alpha != previousAlpha)
			g.setPaintAlpha(previousAlpha);
	}

	private void bindContent(AnimPlayer trans) {
		if (trans.getAnimIndex() != -1) {
			widthProperty.setFloat(trans.getBottomMarginAt(trans.transformation));
			heightProperty.setFloat(trans.getLeftMarginAt(trans.transformation));
		}
	}

	private boolean hasContent() {
		return content.getAnimIndex() != -1;
	}


	@Override
	public float getTotalHeight() {
		// extraHeight plus the content frame's height at its current transformation, or
		// extraHeight alone when there is no content.
		return extraHeight + (hasContent() ? content.getFrameData().getLeftMarginAt(content.transformation) : 0);
	}

	@Override
	public float getTotalWidth() {
		return extraWidth + (hasContent() ? content.getFrameData().getBottomMarginAt(content.transformation) : 0);
	}

	@Override
	public float getLeftBound() {
		return getViewX() + extraX
				+ (hasContent() ? content.getFrameData().getOffsetXAt(content.transformation) : 0);
	}

	@Override
	public float getTopBound() {
		return getViewY() + extraY
				+ (hasContent() ? content.getFrameData().getOffsetYAt(content.transformation) : 0);
	}

	@Override
	public void updateFrame(int fullState) {
		// A pending reset makes exactly one update run with state 0, then clears itself.
		if (resetOnNextUpdate) {
			resetOnNextUpdate = false;
			fullState = 0;
		}
		if (owner3 == null) {
			xProperty.update(fullState);
			yProperty.update(fullState);
		} else {
			copyOwnerBounds();
		}
		colorProperty.update(fullState);
		onFrameUpdate(fullState);
		// Content advances only while visible. When it reports it is done, autoHide removes the
		// actor from its parent.
		if (content != null && visibleProperty.getBoolean()) {
			boolean stillRunning = content.update(fullState);
			if (!stillRunning) {
				if (autoHide)
					removeFromParent();
			}
		}
	}

	private void copyOwnerBounds() {
		xProperty.setFloat(owner3.xProperty.getFloatValue());
		yProperty.setFloat(owner3.yProperty.getFloatValue());
	}

	private static void register(SceneActor scene) {
		registry.add(scene);
	}

	@Override
	public void removeFromParent() {
		super.removeFromParent();
		// Registration runs after the parent removal, and only when registerOnExit is set.
		if (registerOnExit)
			register(this);
	}

}
