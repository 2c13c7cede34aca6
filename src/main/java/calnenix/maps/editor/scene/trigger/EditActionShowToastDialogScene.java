/*
 * Edits an action that shows a toast: one text field that syncFromModel fills from the action and
 * applyChanges copies back.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.ShowToastAction;

import tbs.scene.sprite.gui.TextEditableSprite;

import app.widget.WrappedTextLabel;

public class EditActionShowToastDialogScene extends EditActionOrConstraintDialogScene
{
	private TextEditableSprite messageField;
	private WrappedTextLabel messageLabel;
	private ShowToastAction toastData;

	public EditActionShowToastDialogScene(final ShowToastAction toast)
	{
		super(1827, -1);
		this.toastData = toast;
	}

	@Override
	void applyChanges()
	{
		// The text is stored as typed, so clearing the field stores an empty string.
		toastData.setText(messageField.getText());
	}

	@Override
	void buildContent()
	{
		messageLabel = app.createLabel(getString(1843));
		messageField = app.createTextField();
		messageField.configure(getString(1843), 32);
		addToContent(messageLabel);
		addToContent(messageField);
	}

	@Override
	void syncFromModel()
	{
		messageField.setText(toastData.getText());
	}
}
