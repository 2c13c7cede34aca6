/*
 * Shared UI styling: fonts, nine-patch images, button captions and layout defaults, held by one
 * static instance. That instance is created lazily or replaced through setInstance. The public
 * final create methods pick alignments and pass them to protected hooks, which return null in this
 * class, so a subclass supplies the real widgets. createButton also post-processes whatever its
 * hook returns. applyStyle builds a scroll viewport's bars from the two arrow images, so those
 * images must be set before any viewport is created.
 */
package app.widget;

import anim.Drawable2;
import anim.MarkupFont;
import anim.NinePatchLayout;
import platform.AudioManager;
import app.input.ClickListener;
import app.render.AppInstance;
import game.scene.Scene;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.SizeUnit;
import ui.widget.TableActor;
import ui.widget.Widget;

/**
 * Shared factory for styles, labels and widgets. The first getInstance call creates a default, and
 * setInstance replaces it.
 */
public class BaseUiFactory {

	/**
	 * Null until the first getInstance; setInstance(null) makes the next getInstance create a
	 * fresh default.
	 */
	private static BaseUiFactory instance;

	public MarkupFont titleFont;
	public MarkupFont defaultFont;
	public MarkupFont frameStyle;
	public NinePatchLayout buttonNormalImage;
	public NinePatchLayout buttonPressedImage;
	public NinePatchLayout buttonDisabledImage;

	public String okLabel = "Ok";
	public String cancelLabel = "Cancel";
	public String yesLabel = "Yes";
	public String noLabel = "No";
	public boolean closeOnEscape = true;
	/**
	 * An empty link makes openUrl do nothing.
	 */
	public String defaultLink = "";

	public String placeholderText = "";
	/**
	 * Defaults to 0; Spinner reads it as the gap between its icon and its text.
	 */
	public float margin;
	public float defaultPadding = 4;
	public int defaultSize = 160;

	public NinePatchLayout leftArrowImage;
	public NinePatchLayout rightArrowImage;
	public boolean autoScroll;

	public SizeUnit horizontalAlign = SizeUnit.LOGICAL;
	/**
	 * Takes horizontalAlign's value at construction, not a live link to it.
	 */
	public SizeUnit verticalAlign = horizontalAlign;

	// --- STATIC ---

	public static BaseUiFactory getInstance() {
		if (instance == null) {
			instance = new BaseUiFactory();
		}
		return instance;
	}

	public static void setInstance(BaseUiFactory instance) {
		BaseUiFactory.instance = instance;
	}

	// --- BUTTONS ---

	public DropdownHost createButtonInstance(String caption) {
		// Hook for subclasses; createButton calls getPopup on its result, so an override has to
		// return a host.
		return null;
	}

	public final DropdownHost createButton(String caption) {
		DropdownHost button = createButtonInstance(caption);
		Widget confirmEvent = button.getPopup();
		// A host without a popup is returned unchanged.
		if (confirmEvent != null) {
			confirmEvent.setDragEnabled(true);
			// Dragging the header moves the whole host.
			confirmEvent.getDragHandler().setDropTarget(button);
		}
		return button;
	}

	// --- DIALOGS ---

	protected IconTextButton createDialog(Scene scene, Alignment titleAlignment, Drawable2 icon, String title, ClickListener clickListener) {
		// The final wrappers choose titleAlignment: CENTER for the default dialog, MIN for the
		// centred one and MAX for the modal one.
		return null;
	}

	protected IconTextButton createDialogWithLayout(Scene scene, Alignment hAlign, Alignment vAlign, Drawable2 icon, String title, ClickListener clickListener) {
		return null;
	}

	public final IconTextButton createDefaultDialog(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		return createDialog(scene, Alignment.CENTER, icon, title, clickListener);
	}

	public final IconTextButton createDefaultDialogWithLayout(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		// CENTER horizontally and MIN vertically.
		return createDialogWithLayout(scene, Alignment.CENTER, Alignment.MIN, icon, title, clickListener);
	}

	public final IconTextButton createCenteredDialog(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		return createDialog(scene, Alignment.MIN, icon, title, clickListener);
	}

	public final IconTextButton createCenteredDialogNoTitle(Scene scene, Drawable2 icon, ClickListener clickListener) {
		// An empty title stands for no title.
		return createCenteredDialog(scene, icon, "", clickListener);
	}

	public final IconTextButton createModalDialog(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		return createDialog(scene, Alignment.MAX, icon, title, clickListener);
	}

	public final IconTextButton createModalDialogNoTitle(Scene scene, Drawable2 icon, ClickListener clickListener) {
		return createModalDialog(scene, icon, "", clickListener);
	}

	// --- ALERTS ---

	protected IconTextButton createAlert(Scene scene, Alignment type, Drawable2 icon, String title, ClickListener clickListener) {
		// createInfoAlert passes MIN as the type and createWarningAlert passes MAX.
		return null;
	}

	public final IconTextButton createInfoAlert(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		return createAlert(scene, Alignment.MIN, icon, title, clickListener);
	}

	public final IconTextButton createWarningAlert(Scene scene, Drawable2 icon, String title, ClickListener clickListener) {
		return createAlert(scene, Alignment.MAX, icon, title, clickListener);
	}

	public String getMessageText(int code) {
		// No code has message text here.
		return null;
	}

	public ScrollViewport createScrollViewport() {
		ScrollViewport widget = new ScrollViewport();
		// Styled at once, so leftArrowImage and rightArrowImage must already be set.
		applyStyle(widget);
		return widget;
	}

	public boolean isModal() {
		return false;
	}

	public float getDefaultScaleX() {
		// 1 in both axes unless a subclass overrides these.
		return 1;
	}

	public float getDefaultScaleY() {
		return 1;
	}

	public void openDefaultLink() {
		openUrl(defaultLink);
	}

	/**
	 * Empty links are ignored. Links open only when the audio manager reports support.
	 */
	public void openUrl(String link) {
		if (!"".equals(link)) {
			AudioManager audioManager = AppInstance.getInstance().getAudioManager();
			// Without support the link is dropped with no feedback.
			if (audioManager.isSupported()) {
				audioManager.openLink(link);
			}
		}
	}

	/**
	 * Needs leftArrowImage and rightArrowImage to be set. Offsets are 40% of the image sizes:
	 * height 20 and width 10 give 8 and 4.
	 */
	public void applyStyle(ScrollViewport target) {
		TableActor hScrollBar = new TableActor(leftArrowImage);
		target.hScrollBar = hScrollBar;
		hScrollBar.anchorY = Alignment.MAX;

		float l = leftArrowImage.totalHeight * 0.4f;
		float t = leftArrowImage.totalWidth * 0.4f;
		// Both values are passed twice to set, so opposite sides share an offset.
		target.hOffsets.set(l, t, l, t);

		TableActor vScrollBar = new TableActor(rightArrowImage);
		target.vScrollBar = vScrollBar;
		// The vertical bar gets the horizontal bar's anchorY, which is MAX.
		vScrollBar.anchorX = hScrollBar.anchorY;

		l = rightArrowImage.totalHeight * 0.4f;
		t = rightArrowImage.totalWidth * 0.4f;
		// Same 40% rule for the vertical bar, taken from the right arrow image: height 30 and
		// width 15 give 12 and 6.
		target.vOffsets.set(l, t, l, t);
	}

}
