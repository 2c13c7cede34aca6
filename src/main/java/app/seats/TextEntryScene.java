/*
 * Lays out one row with a localized label and then a text field that fills the rest of the width.
 * The same string id supplies the label text and the field's hint, and input is capped at 24
 * characters.
 */
package app.seats;

import app.layout.HorizontalStack;
import app.ui3.UiFactory;
import app.widget.TextConsumer;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Alignment;
import ui.widget.Widget;

public class TextEntryScene extends Widget {

	private final UiFactory app;

	public final TextEditableSprite textField;

	public TextEntryScene() {
		// Uses string 145 for both the label and the hint.
		this(145);
	}

	public void applyTextStyle(TextConsumer textConsumer) {
		// Passes the consumer straight to the text field; it can be called at any time after
		// construction.
		textField.setTextConsumer(textConsumer);
	}

	public TextEntryScene(int labelTextId) {
		app = UiFactory.getInstance2();

		textField = app.createTextField();
		textField.layoutWeightX = 1; // fill remaining horizontal space
		textField.setInputType(8);
		textField.setHintAndLength(app.getString(labelTextId), 24);

		setLayout(new HorizontalStack(app.spaceWidth).setVerticalAnchor(Alignment.CENTER));
		padding.left = padding.right = app.spaceWidth;
		layoutWeightX = 1;
		addChild(app.createLabel(app.getLocalizedText(labelTextId)));
		addChild(textField);
	}
}
