/*
 * Edits an action that shows a dialog with a title and a message. buildContent builds a
 * single-line title field and a wrapping message field, and syncFromModel fills both from the
 * action. applyChanges writes them back together through setTitleAndContent.
 */
package calnenix.maps.editor.scene.trigger;

import app.layout.SizeRule;

import game.rule.DialogSceneAction;

import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import calnenix.maps.editor.sprite.trigger.TextWrappedEditableSprite;

import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

public class EditActionShowDialogDialogScene extends EditActionOrConstraintDialogScene
{
	private TextEditableSprite titleField;
	private TextWrappedEditableSprite messageField;
	private WrappedTextLabel titleLabel;
	private WrappedTextLabel messageLabel;
	private DialogSceneAction dialogData;

	public EditActionShowDialogDialogScene(final DialogSceneAction dialog)
	{
		super("Show Dialog Scene", null);
		this.dialogData = dialog;
	}

	@Override
	void applyChanges()
	{
		final String title = titleField.getText();
		final String content = messageField.getText();
		// Title and message are stored in one call exactly as typed, empty text included.
		dialogData.setTitleAndContent(title, content);
	}

	@Override
	void buildContent()
	{
		titleLabel = app.createLabel("Title");
		messageLabel = app.createLabel("Message");
		titleField = app.createTextField();
		titleField.policyWidth = SizeRule.FROM_ITSELF;
		titleField.configure("Title", 32);
		titleField.setTextConsumer(new TextConsumer()
		{
			@Override
			public void accept(final String title)
			{
				// After each accepted edit, the cursor moves to the end of the text.
				titleField.setCursorPosition(title.length());
			}
		});
		messageField = new TextWrappedEditableSprite(app);
		messageField.editText("Message", 256);
		// The width is 90% of the shorter screen side. For example, 1080 by 1920 gives
		// 972.
		messageField.widthProperty.setValue(Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * 0.9f);
		addToContent(titleLabel);
		addToContent(titleField);
		addToContent(messageLabel);
		addToContent(messageField);
	}

	@Override
	void syncFromModel()
	{
		final String title = dialogData.getTitle();
		titleField.setText(title);
		// Places the cursor after the loaded title, matching what the consumer does after edits.
		titleField.setCursorPosition(title.length());
		messageField.setText(dialogData.getContent());
	}
}
