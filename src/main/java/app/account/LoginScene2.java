package app.account;

import static app.session.LoginScene2.loginWithMethod;
import app.config.GameConfig;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import app.pointer.PointerInputEvent;

import app.widget.IconTextButton;

import app.session.LoginMethod;
import app.session.TextRequest;

import app.input.ClickListener;

import game.scene.Scene;
import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import text.StringUtils;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.ForgotUserNameDialogScene;

/**
 * Login form with user name and password fields.
 */
public class LoginScene2 extends AccountBaseScene {

	private IconTextButton loginButton;
	private IconTextButton forgotPasswordButton;
	private IconTextButton forgotUserNameButton;
	private IconTextButton minorButtonRight;
	private IconTextButton minorButtonLeft;
	private RegistrationFormSprite formFields;

	public String savedUserName = "";
	public String savedPassword = "";

	/**
	 * Must run before the layout is built in the constructor, which adds these buttons to
	 * containers.
	 */
	private void createButtons(final Scene parentScene) {
		// Main login button
		this.loginButton = this.app.createSizedButton(parentScene, this.app.getString(164).toUpperCase(), new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				LoginScene2.this.submitLogin();
			}
		});
		this.app.setHighlighted(this.loginButton, true);

		// Forgot password link
		this.forgotPasswordButton = this.app.createLinkButton(parentScene, this.app.getString(707), new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				LoginScene2.this.logEvent("FORGOT_YOUR_PASSWORD");
				LoginScene2.this.confirmSendPassword();
			}
		});

		// Forgot username link
		this.forgotUserNameButton = this.app.createLinkButton(parentScene, this.app.getString(708), new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				LoginScene2.this.logEvent("FORGOT_YOUR_USER_NAME");
				SceneManager.show(new ForgotUserNameDialogScene());
			}
		});

		// Support and FAQ buttons (left and right)
		this.minorButtonLeft = this.app.createSupportButton(parentScene);
		this.minorButtonRight = this.app.createFaqButton(parentScene);
	}

	/**
	 * Asks for confirmation, then sends a request for the entered user name.
	 */
	private void confirmSendPassword() {
		// Taken untrimmed, unlike submitLogin, so surrounding spaces count toward the length check
		// and go into the request.
		final String userName = this.formFields.userNameField.getText();
		if (InputValidator.isUserNameTooShort(userName)) {
			DialogScene.showMessage(77);
			return;
		}

		final String title = this.app.getString(732);
		// Each "#" in text 775 is replaced by the entered user name.
		final String message = StringUtils.replaceAll(getText(775) , "#", userName);
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, message);
		dialog.okButton.setClickListener(new ClickListener() {

			@Override
			public void onClick(final PointerInputEvent event, final Widget source) {
				// The dialog closes before the request is issued.
				dialog.close();
				TextRequest.createWithName(userName);
			}
		});
		SceneManager.show(dialog);
	}

	/**
	 * Validates form inputs and submits the login request.
	 */
	private void submitLogin() {
		logEvent("LOGIN");
		final app.session.LoginScene2.LoginParams params = new app.session.LoginScene2.LoginParams();
		// Trimming happens before validation, so "  ab " becomes "ab" and fails the
		// three-character minimum.
		params.username = this.formFields.userNameField.getText().trim();
		params.password = this.formFields.passwordField.getText().trim();
		params.retryable = true;

		// Validate username
		if (InputValidator.isUserNameTooShort(params.username)) {
			DialogScene.showMessage(77);
			return;
		}

		// Validate password
		if (InputValidator.isPasswordTooShort(params.password)) {
			DialogScene.showMessage(78);
			return;
		}

		// The login goes ahead on the stored credentials, so the typed ones are stored first.
		this.canvas.settings.username = params.username;
		this.canvas.settings.password = params.password;
		loginWithMethod(params, LoginMethod.CalneNix);
	}

	/**
	 * Builds the login form with username/password fields and action buttons.
	 */
	public LoginScene2(final Scene parent) {
		// Buttons are created first because the layout below adds them as children.
		createButtons(parent);

		// Build form layout with username and password fields
		this.formFields = new RegistrationFormSprite()
			.addUserNameField().addSpacer()
			.addPasswordField().addSpacer();

		// Auto-submit when focus leaves username field (if password already entered)
		this.formFields.userNameField.setEditListener(new TextEditableSprite.EditListener() {

			@Override
			public void onEditChanged(final boolean active, final boolean cancelled) {
				// Runs whenever editing ends, cancelled or not. It submits only when the other
				// field is non-blank after trimming.
				if (!active && !LoginScene2.this.formFields.passwordField.getText().trim().isEmpty()) {
					submitLogin();
				}
			}
		});

		// Auto-submit when focus leaves password field (if username already entered)
		this.formFields.passwordField.setEditListener(new TextEditableSprite.EditListener() {

			@Override
			public void onEditChanged(final boolean active, final boolean cancelled) {
				if (!active && !LoginScene2.this.formFields.userNameField.getText().trim().isEmpty()) {
					submitLogin();
				}
			}
		});

		// Assemble form and buttons into layout
		Widget view;

		final float lineHeight = this.app.lineHeight;

		// View uses vertical layout: form fields, main buttons, minor buttons, and bottom padding
		view = new Widget(new VerticalStack());
		view.setDebugTag("view");
		view.policyWidth = SizeRule.FROM_PARENT;
		view.addChild(this.formFields);
		view.addVerticalSpacer(this.app.lineHeight);

		// Main Buttons: login only
		{
			final Widget container = new Widget(
					new VerticalStack().setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
			container.setDebugTag(Widget.getObjectClassName(this) + "majorButtons");
			container.policyWidth = SizeRule.FROM_PARENT;

			container.addChild(this.loginButton).addVerticalSpacer(lineHeight);
			view.addChild(container);
		}
		// Minor Buttons: forgot password, forgot username
		{
			final Widget container = new Widget(
					new VerticalStack().setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
			container.setDebugTag(Widget.getObjectClassName(this) + "minorButtons");

			container.policyWidth = SizeRule.FROM_PARENT;

			container.addChild(this.forgotPasswordButton).addVerticalSpacer(lineHeight);
			container.addChild(this.forgotUserNameButton).addVerticalSpacer(lineHeight);
			// Support and FAQ buttons are always created but added only when GameConfig.useHttps
			// is set.
			if (GameConfig.useHttps) {
				container.addChild(this.minorButtonRight).addVerticalSpacer(lineHeight);
				container.addChild(this.minorButtonLeft).addVerticalSpacer(lineHeight);
			}

			view.addChild(container);
		}
		view.addVerticalSpacer(this.app.getFontHeight());

		addChild(view);
	}

	public void restoreSavedCredentials() {
		this.formFields.userNameField.setText(this.canvas.settings.username);
		// Both fields are filled from canvas settings, not from savedUserName or savedPassword.
		this.formFields.passwordField.setText(this.canvas.settings.password);
	}

	@Override
	public void setActive(final Scene parentScene, final boolean spriteIsActive) {
		// The login button takes focus only when the scene becomes active with stored credentials
		// already present.
		if (this.canvas.areLoginCredentialFilled() && spriteIsActive) {
			parentScene.setFocusedNode(this.loginButton);
		}
	}
}
