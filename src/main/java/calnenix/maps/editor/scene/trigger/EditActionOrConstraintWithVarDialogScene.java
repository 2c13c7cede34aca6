/*
 * Base for dialogs that edit a named integer variable. buildContent makes a name label and field
 * and a value label and field, then calls addFields to place them; subclasses may override
 * addFields to change the layout. IntegerField keeps the last parsed number behind its text field.
 * Subclasses call setValues from syncFromModel to push a name and value into the widgets.
 */
package calnenix.maps.editor.scene.trigger;

import tbs.scene.sprite.gui.TextEditableSprite;

import calnenix.scene.dialog.DialogScene;

import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

public abstract class EditActionOrConstraintWithVarDialogScene extends EditActionOrConstraintDialogScene
{
	TextEditableSprite valueField;
	IntegerField valueBinding;
	WrappedTextLabel nameLabel;
	TextEditableSprite nameField;
	WrappedTextLabel valueLabel;

	public EditActionOrConstraintWithVarDialogScene(final int i, final int flags)
	{
		super(i, flags);
	}

	@Override
	void buildContent()
	{
		nameLabel = app.createLabel(app.getString(145) + ":");
		valueLabel = app.createLabel(getString(1841));
		nameField = app.createTextField();
		nameField.configure(getString(1839), 16);
		valueBinding = new IntegerField();
		valueField = valueBinding.createField(getString(1840), 11);
		addFields();
	}

	void addFields()
	{
		addToContent(nameLabel);
		addToContent(nameField);
		addToContent(valueLabel);
		addToContent(valueField);
	}

	void setValues(final String name, final int value)
	{
		nameField.setText(name);
		valueBinding.setValue(value);
	}

	/**
	 * Pairs a text field with the last valid integer typed into it; createField must run before
	 * setValue, since setValue writes the field's text.
	 */
	class IntegerField implements TextConsumer
	{
		private int value;
		private TextEditableSprite field;

		@Override
		public void accept(final String input)
		{
			try
			{
				// Text that is not a whole number, or lies outside int range such as 3000000000,
				// throws; message 1842 is then shown and the previous value restored, so 5
				// followed by abc leaves 5.
				this.value = Integer.parseInt(input);
			}
			catch (final NumberFormatException e)
			{
				// Reset the text field with the last valid value.
				DialogScene.showMessage(1842);
				field.setText(Integer.toString(this.value));
			}
		}

		public TextEditableSprite createField(final String description, final int size)
		{
			field = app.createTextField();
			field.configure(description, size);
			field.setTextConsumer(this);
			return field;
		}

		public int getValue()
		{
			return value;
		}

		public void setValue(final int value)
		{
			this.value = value;
			field.setText(Integer.toString(value));
		}
	}
}
