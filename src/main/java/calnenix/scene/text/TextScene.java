/*
 * Shows a titled page of rich text over a background. Subclasses set the title, body and alignment
 * in their constructors, and the widgets are built from these only when the scene is shown.
 */
package calnenix.scene.text;

import app.background.BackgroundType;
import app.ui3.UiFactory;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.BackgroundFullscreenScene;

public class TextScene
		extends BackgroundFullscreenScene {
	protected Alignment alignment;
	protected String title;
	protected String body;

	public TextScene() {
		// Empty strings keep the body empty, since wrapping is skipped for an empty message.
		this("", "");
	}

	public TextScene(int titleTextId, int messageTextId) {
		this(UiFactory.getInstance().getMessageText(titleTextId), UiFactory.getInstance().getMessageText(messageTextId));
	}

	public TextScene(String title, String message) {
		this.alignment = Alignment.MIN;
		this.title = title;
		// Non-empty messages are padded by wrapText. "Hi" becomes a spacer line, then "Hi", then
		// two line breaks before a closing spacer.
		this.body = message.length() == 0 ? "" : wrapText(message);
		this.backgroundType = BackgroundType.Fight2vs2;
	}

	private void buildContent() {
		// Reads the title, body and alignment at show time, so values set by subclass constructors
		// take effect.
		Widget content = this.app.createRichText(this, this.body, this.alignment);
		this.backdrop.addChild(content);
		this.backdrop.setPadding(this.app.getBorderLayout());

		this.viewport.setPopupText(this.title);
		this.viewport.addChild(this.backdrop);

		addNode(this.viewport);
		addNode(createDefaultTransition());
	}

	private String wrapText(String text) {
		return "\u2001" + '\n' + text + '\n' + '\n' + '\u2001';
	}

	@Override
	public void onShow() {
		// Content is built after the parent's onShow has made the viewport and backdrop.
		super.onShow();
		buildContent();
	}
}
