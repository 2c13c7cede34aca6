/*
 * Builds a reusable vertical form. The constructor creates four labeled text fields (user name,
 * password, email, confirm) and a legend note, but adds none of them to the form. Callers choose
 * which rows appear, and in what order, by chaining the add methods; each one appends after the
 * existing children and returns this. Because layoutFields runs at the end of the constructor,
 * every form starts with one spacer of theme line height before its first added row.
 */
package app.account;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.seats.TextBuilder;

import app.ui3.UiFactory;

import app.widget.WrappedTextLabel;

import tbs.scene.sprite.gui.TextEditableSprite;

import ui.widget.Widget;

import calnenix.CalneNixCanvas;

public class RegistrationFormSprite extends Widget {

	public final TextEditableSprite userNameField;
	public final TextEditableSprite passwordField;
	public final TextEditableSprite emailField;
	public final TextEditableSprite confirmField;
	public final WrappedTextLabel requiredNote;

	protected final UiFactory theme;
	protected final CalneNixCanvas canvas;
	/**
	 * Theme line height, used for every spacer the form adds.
	 */
	private final float lineSpacing;
	/**
	 * Color passed to TextBuilder.wrapSized for each asterisk, on the labels and in the legend
	 * note.
	 */
	private final int highlightColor = 0xDF0F0F;

	/** Creates the form without required field indicators. */
	public RegistrationFormSprite() {
		this(false);
	}

	/** Sets up the vertical layout and adds a leading spacer. */
	private void layoutFields() {
		// Children are not stretched to the form's width, while the form itself takes its width
		// from the parent.
		setLayout(new VerticalStack().setChildrenForcedToMaxWidth(false));
		this.policyWidth = SizeRule.FROM_PARENT;
		addSpacer();
	}

	/**
	 * Each add method appends the label before its field, so the label sits above the field in the
	 * vertical stack.
	 */
	public RegistrationFormSprite addEmailField() {
		addChild(this.emailField.getLabel());
		addChild(this.emailField);
		return this;
	}

	/**
	 * Adds a vertical gap of lineSpacing and no field.
	 */
	public RegistrationFormSprite addSpacer() {
		addVerticalSpacer(this.lineSpacing);
		return this;
	}

	public RegistrationFormSprite addNoteRow() {
		addChild(this.requiredNote);
		return this;
	}

	public RegistrationFormSprite addPasswordField() {
		addChild(this.passwordField.getLabel());
		addChild(this.passwordField);
		return this;
	}

	public RegistrationFormSprite addConfirmField() {
		addChild(this.confirmField.getLabel());
		addChild(this.confirmField);
		return this;
	}

	public RegistrationFormSprite addUserNameField() {
		addChild(this.userNameField.getLabel());
		addChild(this.userNameField);
		return this;
	}

	/**
	 * Creates the form, optionally with asterisk (*) markers on the user name and password labels.
	 *
	 * @param markRequired if true, adds asterisks to the user name and password labels
	 */
	public RegistrationFormSprite(final boolean markRequired) {
		this.theme = UiFactory.getInstance2();
		this.canvas = this.theme.canvas;
		this.lineSpacing = this.theme.lineHeight;

		// Username field
		final TextBuilder usernameLabelBuilder = new TextBuilder();
		usernameLabelBuilder.appendText(this.theme.getLocalizedText(145));
		if (markRequired) {
			// Example: with markRequired true the label is text 145 followed by a highlighted "
			// *". With false it is text 145 alone.
			usernameLabelBuilder.appendText(TextBuilder.wrapSized(" *", this.highlightColor));
		}
		final WrappedTextLabel usernameLabel = this.theme.createLabel(usernameLabelBuilder.toString());
		this.userNameField = this.theme.createTextField();
		// The raw label text becomes the field's debug tag. The label is attached to the field so
		// the add methods can fetch it through getLabel.
		this.userNameField.setDebugTag(usernameLabel.getRawText());
		this.userNameField.setLabel(usernameLabel);
		this.userNameField.layoutWeightX = 1.0F;
		this.userNameField.setInputMode(8);
		// The hint is the plain text without the asterisk, with a length of 16. The password field
		// uses 20, email 50 and confirm 160.
		this.userNameField.setHintAndLength(this.theme.getString(145), 16);

		// Password field
		usernameLabelBuilder.reset();
		usernameLabelBuilder.appendText(this.theme.getLocalizedText(146));
		if (markRequired) {
			usernameLabelBuilder.appendText(TextBuilder.wrapSized(" *", this.highlightColor));
		}
		final WrappedTextLabel passwordLabel = this.theme.createLabel(usernameLabelBuilder.toString());
		this.passwordField = this.theme.createTextField();
		this.passwordField.setDebugTag(passwordLabel.getRawText());
		this.passwordField.setLabel(passwordLabel);
		this.passwordField.layoutWeightX = 1.0F;
		this.passwordField.setInputMode(7);
		this.passwordField.setHintAndLength(this.theme.getString(146), 20);

		// Email field
		final WrappedTextLabel emailLabel = this.theme.createLabel(this.theme.getLocalizedText(149));
		this.emailField = this.theme.createTextField();
		// Prefilled from the user.email system property, which System.getProperty returns as null
		// when the property is not set.
		this.emailField.setText(System.getProperty("user.email"));
		this.emailField.setDebugTag(emailLabel.getRawText());
		this.emailField.setLabel(emailLabel);
		this.emailField.layoutWeightX = 1.0F;
		this.emailField.setInputMode(1);
		this.emailField.setHintAndLength(this.theme.getString(149), 50);

		// Confirm field
		final WrappedTextLabel confirmLabel = this.theme.createLabel(this.theme.getLocalizedText(1057));
		this.confirmField = this.theme.createTextField();
		this.confirmField.setDebugTag(confirmLabel.getRawText());
		this.confirmField.setLabel(confirmLabel);
		this.confirmField.layoutWeightX = 1.0F;
		this.confirmField.setInputMode(8);
		this.confirmField.setHintAndLength(this.theme.getString(1057), 160);

		// Required field legend note
		usernameLabelBuilder.reset();
		// The legend reads a highlighted asterisk, then " = ", then text 1540.
		usernameLabelBuilder.appendText(TextBuilder.wrapSized("*", this.highlightColor));
		usernameLabelBuilder.appendText(" = ");
		usernameLabelBuilder.appendText(this.theme.getString(1540));
		this.requiredNote = this.theme.createLabel(usernameLabelBuilder.toString());

		// Runs last, after every field exists and lineSpacing is set, so the leading spacer uses
		// the theme line height.
		layoutFields();
	}

}
