/*
 * Shows a registration form. When the submit button is pressed, it checks the lengths of the user
 * name and password, logs an event and sends a RegisterRequest whose callback starts a login
 * through the shared login routine. The constructor first builds the submit column and the help
 * row, then places them inside the form between the email field and the required-fields note.
 */
package app.account;

import static app.session.LoginScene2.loginWithMethod;
import app.config.GameConfig;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.pointer.PointerInputEvent;

import app.session.RegisterRequest;

import app.widget.IconTextButton;

import app.session.LoginMethod;

import app.input.ClickListener;

import game.scene.Scene;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

/**
 * Registration form with user name, password and email fields.
 */
public class RegisterScene extends AccountBaseScene {

	private IconTextButton submitButton;
	private RegistrationFormSprite formFields;

	/** Builds the registration form with user, password, and email fields. */
	public RegisterScene(final Scene parent) {
		// Main action button: create account
		this.submitButton = this.app.createSizedButton(parent, this.app.getString(165).toUpperCase(), new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				submitRegistration();
			}
		});
		this.app.setHighlighted(this.submitButton, true);

		// Major button row
		Widget layout;
		// align and policyWidth are set while the first column is built and reused for the help
		// row, so both columns are centered and take their width from the parent.
		Alignment align;
		SizeRule policyWidth;

		layout = new Widget(
				new VerticalStack().setHorizontalAnchor(align = Alignment.CENTER).setChildrenForcedToMaxWidth(true));
		layout.setDebugTag(Widget.getObjectClassName(this) + ".majorButtons");
		layout.policyWidth = policyWidth = SizeRule.FROM_PARENT;

		layout.addChild(this.submitButton).addVerticalSpacer(this.app.lineHeight);

		// Service help buttons
		final IconTextButton supportBtn = this.app.createSupportButton(parent);
		final IconTextButton faqBtn = this.app.createFaqButton(parent);
		final Widget minorRow = new Widget(
				new VerticalStack().setHorizontalAnchor(align).setChildrenForcedToMaxWidth(true));
		minorRow.setDebugTag(Widget.getObjectClassName(this) + ".minorButtons");
		minorRow.policyWidth = policyWidth;

		// The support and FAQ buttons are created in every case but added only when
		// GameConfig.useHttps is set.
		if (GameConfig.useHttps) {
			minorRow.addChild(faqBtn).addVerticalSpacer(this.app.lineHeight);
			minorRow.addChild(supportBtn).addVerticalSpacer(this.app.lineHeight);
		}

		// Registration form with required field indicators
		this.formFields = new RegistrationFormSprite(true);
		this.formFields.addUserNameField().addSpacer();
		this.formFields.addPasswordField().addSpacer();
		this.formFields.addEmailField().addSpacer();
		this.formFields.addChild(layout);
		this.formFields.addNoteRow().addSpacer();
		this.formFields.addChild(minorRow);
		this.formFields.addVerticalSpacer(this.app.getFontHeight());
		addChild(this.formFields);
	}

	/** Validates and submits the registration request. */
	protected void submitRegistration() {
		// The values are checked as typed, without trimming, and the email is passed on without
		// any check here.
		final String userName = this.formFields.userNameField.getText();
		final String password = this.formFields.passwordField.getText();
		final String email = this.formFields.emailField.getText();

		// Validate username and password
		if (InputValidator.isUserNameTooShort(userName)) {
			DialogScene.showMessage(77);
			return;
		}
		if (InputValidator.isPasswordTooShort(password)) {
			DialogScene.showMessage(78);
			return;
		}

		logEvent("REGISTER");

		// Execute registration with a login callback
		new RegisterRequest(new Runnable() {

			@Override
			public void run() {
				// A fresh LoginParams with no fields set is used. This Runnable is only handed to
				// RegisterRequest; this code never calls run itself.
				final app.session.LoginScene2.LoginParams params = new app.session.LoginScene2.LoginParams();
				loginWithMethod(params, LoginMethod.CalneNix);
			}
		}, userName, password, email).execute();
	}

}
