/*
 * Shows a full-screen form for editing the logged-in player's account and sends the changes to the
 * server. The constructor copies credentials from the logged player into the loaded AccountData
 * and snapshots it, so leaving the scene can detect unsaved edits. onCreate builds the widgets and
 * fills them from the account; onShow then applies the pending AccountEditMode once. Saving runs
 * validateForm, then confirmUsernameChange, which submits at once or after a price confirmation;
 * submitAccount sends an UpdateAccountRequest and on success writes the new values back to the
 * logged player and stored credentials. openWithMode loads the account with an InfoRequest before
 * creating the scene.
 */
package calnenix.scene.player;

import account.AccountData;
import account.ContactMethod;
import app.session.InfoRequest;
import app.session.LogoutScene;
import app.session.NoticeScene;
import app.session.RemoveFriendsRequest;
import account.UpdateAccountRequest;
import app.session.Visibility;

import app.background.BackgroundType;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

import calnenix.scene.list.CountrySelectScene;

import app.account.AccountSummaryScene;
import app.account.InputValidator;
import app.account.PaletteMenuScene;
import app.account.RegistrationFormSprite;

import app.pointer.PointerInputEvent;

import app.layout.HorizontalStack;
import app.layout.VerticalStack;

import app.input.ClickListener;

import app.battle.DailyChallengeState;
import app.config.GameConfig;

import app.maps.Terrain;

import app.session.LoginMethod;

import app.shop2.ItemType;

import game.scene.SceneManager;

import text.StringUtils;

import app.ui3.UiFactory;

import app.battle.TextUtil;

import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Direction;
import ui.widget.Widget;

import calnenix.game.ui.Toast;
import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.account.CoinConsumeScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

public class PlayerAccountScene extends BackgroundFullscreenScene {
	private Widget accountButtons;
	private IconTextButton changeNameButton;
	private IconTextButton logoutButton;
	private IconTextButton unlinkButton;
	private IconTextButton helpButton;
	private IconTextButton pushNotificationButton;
	private IconTextButton emailButton;
	/**
	 * Reset to NONE by applyPendingMode, so a mode is applied at most once.
	 */
	private AccountEditMode mode;
	private RegistrationFormSprite editPanel;
	private PaletteMenuScene colorPicker;
	/**
	 * editedAccount takes the form values; originalAccount is the snapshot compared against it
	 * when leaving.
	 */
	private final AccountData editedAccount, originalAccount;
	private AccountSummaryScene optionsPanel;
	private CountrySelectScene countrySelector;
	private ScrollViewport scrollPane;
	private DropdownHost header;

	/**
	 * Set when the user accepts the rename price; after a successful save it opens the coin
	 * consume scene.
	 */
	private boolean pendingNameChange;

	public PlayerAccountScene(AccountData info, AccountEditMode mode) {
		this.mode = mode;
		DailyChallengeState player = canvas.loggedPlayer;
		info.password = player.password;
		// newPassword starts equal to the stored password, so the snapshot and the edited copy
		// agree until the form changes.
		info.newPassword = player.password;
		info.login = player.login;
		info.authToken = player.authToken;

		this.editedAccount = info;
		// Taken after the credentials are filled, so those copied fields do not count as edits.
		this.originalAccount = info.copy();
		backgroundType = BackgroundType.GalaxyLowDef;
	}
	
	private void confirmUsernameChange() {
		DailyChallengeState p = canvas.loggedPlayer;
		// Names are compared after TextUtil.simplify and ignoring case; an unchanged name or a
		// free rename submits without the price dialog.
		boolean sameName = normalize(editPanel.userNameField.getValue()).equalsIgnoreCase(normalize(p.name));
		if (sameName || p.freeNameChange) {
			submitChanges();
			return;
		}
		
		String title = app.getText(1359);
		// The consumable's price is formatted and put in place of each '#' in the dialog text.
		String price = textBuilder.reset().appendCountAlt(ItemType.CHANGE_USERNAME_CONSUMABLE.price()).toString();
		String text = StringUtils.replaceCharWithString(app.getText(1360), '#', price);

		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, text);
		dialog.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				dialog.close();
				pendingNameChange = true;
				submitChanges();
			}
		});
		SceneManager.push(dialog);
	}

	/**
	 * Reached from the change-name button, which has already disabled itself; cancel re-enables
	 * it, and OK leaves that to requestNameChange's callback.
	 */
	private void confirmCoinConsume() {
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(getString(162), getString(166));
		dialog.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				dialog.close();
				requestNameChange();
			}
		});
        dialog.cancelButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                dialog.close();
                changeNameButton.enabledProperty.setValue(true);
            }
        });
		SceneManager.push(dialog);
	}
	
	private void confirmLogout() {
		String title = getString(162);
		// The %DAYS% placeholder is replaced with GameConfig.deletionDays.
		String message = getString(1930).replace("%DAYS%", String.valueOf(GameConfig.deletionDays));
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, message);
		dialog.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent e, Widget dialogButton) {
				dialog.close();
				performLogout();
			}
		});
		app.setBlueToRed(dialog.okButton, true);
		SceneManager.push(dialog);
	}

	private void confirmUnlink() {
		LoginMethod provider = canvas.settings.getLoginMethod();
		String title = getString(162);
		// The '#' placeholder takes the enum name of the current login method.
		String message = getString(1392).replace("#", provider.name());
		ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, message);
		dialog.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent e, Widget dialogButton) {
				dialog.close();
				unlinkAccount();
			}
		});
		SceneManager.push(dialog);
	}

	private void createWidgets() {
		editPanel = new RegistrationFormSprite();
		// The label is drawn at half alpha when the user name field is disabled.
		editPanel.userNameField.getLabel().alphaProperty.set(editPanel.userNameField.enabledProperty.getValue() ? 255 : 128);
		editPanel.emailField.setChangeListener(new TextConsumer() {
			@Override
			public void accept(String text) {
				// editedAccount.email still holds the loaded address until copyFormToAccount runs,
				// so the help button stays enabled only while the typed email matches it, ignoring
				// case.
				helpButton.enabledProperty.setValue(editedAccount.email != null && editedAccount.email.equalsIgnoreCase(text));
			}
		});
		// Assigned after the listener above refers to it; the listener only reads the field when
		// the text changes.
		helpButton = app.createButton(this, -1, getString(800), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent e, Widget source) {
				new NoticeScene().start();
			}
		});
		if (!editedAccount.emailVerified) {
			// append a red marker and hint to the email label
			WrappedTextLabel emailField = editPanel.emailField.getLabel();
			textBuilder.reset().appendText(emailField.getText()).append('\u250e').appendWide(16711680).appendText("  (").appendLocalText(799).appendText(")");
			emailField.setText(textBuilder.toString());
		}
		// options panel
		optionsPanel = new AccountSummaryScene(this);
		countrySelector = new CountrySelectScene(this, canvas.loggedPlayer.hasFlag(16384L));
		colorPicker = new PaletteMenuScene(this, this.editedAccount);

		(pushNotificationButton = app.createLinkButton(this, null, new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				SceneManager.push(new PushNotificationScene(canvas.greenArrowMap));
			}
		})).setText(getString(862));

		emailButton = app.createLabelButton(this, "");

		app.clearFocus();

		// createAccountButtons must run before buildLayout checks accountButtons, and
		// copyAccountToForm comes last because it writes into every widget created above.
		createAccountButtons();
		copyAccountToForm();
	}

	private void buildLayout() {
		// All later layout steps use fields that createWidgets sets.
		createWidgets();

		editPanel.add(countrySelector).addVerticalSpacer(app.lineHeight);
		editPanel.addUserNameField().addSpacer();
		editPanel.addPasswordField().addSpacer();
		editPanel.addConfirmField().addSpacer();
		editPanel.passwordField.getLabel().setText(app.getString(148));
		editPanel.addEmailField().addVerticalSpacer(app.lineHeight);
		if (!editedAccount.emailVerified) {
			Widget helpPanel = new Widget(new HorizontalStack().setHorizontalAnchor(Alignment.CENTER));
			helpPanel.layoutWeightX = 1;
			helpPanel.add(helpButton);
			editPanel.add(helpPanel);
			editPanel.addVerticalSpacer(app.halfLineHeight);
		}

		editPanel.add(pushNotificationButton).addVerticalSpacer(app.lineHeight);
		editPanel.add(colorPicker).addVerticalSpacer(app.lineHeight);
		editPanel
				.add(emailButton)
				.add(app.createSecondaryLabel(getString(674)))
				.addVerticalSpacer(app.lineHeight);

		editPanel.add(optionsPanel).addVerticalSpacer(app.lineHeight);
		// The account button block is added only if at least one provider button was created.
		if (accountButtons.getChildCount() > 0) editPanel.add(accountButtons);

		editPanel.addVerticalSpacer(app.spacing);
		scrollPane = app.createScrollViewport();
		header = app.createFrame(this, true);
		scrollPane.addChild(editPanel);
		scrollPane.setPadding(app.getBorderLayout());

		String headerText = this.getString(286);
		header.setPopupText(headerText);
		header.addChild(scrollPane);
		addNode(header);

		addNode(app.createSizedButton(this, getString(1016).toUpperCase(), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent e, Widget button) {
				onSaveClicked();
			}
		}));

		addNode(createTransitionFor(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// The form is copied first so AccountData.equals compares the current input; with
				// any difference the user must confirm before the scene closes.
				copyFormToAccount();
				if (!originalAccount.equals(editedAccount))
					showUnsavedDialog();
				else
					close();
			}
		}));
	}

	/**
	 * Facebook, Google and Guest get change-name, unlink and logout; CalneNix gets change-name and
	 * logout; any other provider gets no buttons.
	 */
	private void createAccountButtons() {
		// Each provider branch differs only in the icon id; a provider matching no branch leaves
		// both buttons null, and accountButtons stays empty.
		LoginMethod provider = canvas.settings.getLoginMethod();
		if (provider == LoginMethod.Facebook) {
			this.changeNameButton = createAccountButton(144, getString(129));
			this.unlinkButton = createAccountButton(144, getString(1391));
		} else if (provider == LoginMethod.Google) {
			this.changeNameButton = createAccountButton(142, getString(129));
			this.unlinkButton = createAccountButton(142, getString(1391));
		} else if (provider == LoginMethod.Guest) {
			this.changeNameButton = createAccountButton(145, getString(129));
			this.unlinkButton = createAccountButton(145, getString(1391));
		} else if (provider == LoginMethod.CalneNix) {
			this.changeNameButton = createAccountButton(145, getString(129));
		}

		// create basic stack
		accountButtons = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
		accountButtons.setDebugTag(Widget.getObjectClassName(this) + ".accountButtons");
		accountButtons.layoutWeightX = 1;

		if (changeNameButton != null) {
			changeNameButton.setActionListener(new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
                    // Disabled so repeated taps cannot stack dialogs while the confirmation is
                    // open.
                    changeNameButton.enabledProperty.setValue(false);
					confirmCoinConsume();
				}
			});

			accountButtons.addVerticalSpacer(app.lineHeight);

			accountButtons.add(changeNameButton);

			// The logout button is created only together with the change-name button.
			logoutButton = app.createButton(this, 86, getString(1929), new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					confirmLogout();
				}
			});
			app.setBlueToRed(logoutButton, true);
		}

		if (unlinkButton != null) {
			unlinkButton.setActionListener(new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					confirmUnlink();
				}
			});
			accountButtons.addVerticalSpacer(app.lineHeight);
			accountButtons.add(unlinkButton);
		}
		if (logoutButton != null) {
			accountButtons.addVerticalSpacer(app.lineHeight);
			accountButtons.add(logoutButton);
		}
	}

	/**
	 * The button stays disabled while the request runs; success calls canvas.logout, and failure
	 * re-enables the button for another try.
	 */
	private void performLogout() {
		logoutButton.enabledProperty.setValue(false);
		RemoveFriendsRequest.ItemList itemList = new RemoveFriendsRequest.ItemList();
		itemList.add(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) canvas.logout();
				else logoutButton.enabledProperty.setValue(true);
			}
		});
		RemoveFriendsRequest.sendDelete(itemList);
	}

	public static void open() {
		openWithMode(AccountEditMode.NONE);
	}

	/**
	 * Loads the account info, then either shows the scene or applies the mode without showing it.
	 */
	public static void openWithMode(final AccountEditMode mode) {
		// On failure nothing is shown. Modes with keepOpen push the scene; the others build it
		// without pushing and apply the mode directly, so a change listener can submit the edit
		// without the screen.
		final InfoRequest cmd = new InfoRequest();
		cmd.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					PlayerAccountScene playerAccountScene = new PlayerAccountScene(cmd.info, mode);
					if (mode.keepOpen) {
						SceneManager.push(playerAccountScene);
					} else {
						playerAccountScene.onCreate();
						playerAccountScene.applyPendingMode();
					}
				}
			}
		});
		cmd.execute();
	}

	private String normalize(String s) {
		return TextUtil.simplify(s);
	}

	private IconTextButton createAccountButton(int iconId, String label) {
		LoginMethod provider = canvas.settings.getLoginMethod();
		return app.createSocialButton(this, provider, iconId, label);
	}

	/**
	 * The callback re-enables the button and shows the same toast whatever the result.
	 */
	private void requestNameChange() {
		changeNameButton.enabledProperty.setValue(false);
		LogoutScene.LogoutParams params = new LogoutScene.LogoutParams();
		params.addCallback(new CommandListener() {
			@Override
			public void onResult(boolean success) {
                changeNameButton.enabledProperty.setValue(true);
                Toast.show(getString(343));
			}
		});
		LogoutScene.startLogout(params);
	}

	private void submitChanges() {
		copyFormToAccount();
		submitAccount();
	}

	private void showUnsavedDialog() {
		// Cancelling leaves the scene open with its edits kept.
		ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, 818);
		dialog.okButton.setActionListener(new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget source) {
				dialog.close();
				close();
			}
		});
		SceneManager.push(dialog);
	}

	/**
	 * confirmFirst is set on the params before startLogout; the callback re-enables the button
	 * whatever the result.
	 */
	private void unlinkAccount() {
		unlinkButton.enabledProperty.setValue(false);
		final LogoutScene.LogoutParams params = new LogoutScene.LogoutParams();
		params.confirmFirst = true;
		params.addCallback(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				unlinkButton.enabledProperty.setValue(true);
			}
		});
		LogoutScene.startLogout(params);
	}

	private void copyFormToAccount() {
		// Field names do not match their use here: biography comes from confirmField, and
		// freeNameChange is taken from the logged player instead of the form.
		this.editedAccount.name = this.editPanel.userNameField.getValue();
		this.editedAccount.freeNameChange = canvas.loggedPlayer.freeNameChange;
		this.editedAccount.newPassword = this.editPanel.passwordField.getValue();
		this.editedAccount.country = this.countrySelector.getCountryName();
		this.editedAccount.email = this.editPanel.emailField.getValue();
		this.editedAccount.biography = this.editPanel.confirmField.getValue();
		this.editedAccount.contactMethod = (this.emailButton.isSelected() ? ContactMethod.EMAIL : ContactMethod.NONE);
		// The position in the list is mapped by ordinal, the inverse of setIndex in copyAccountToForm.
		this.editedAccount.visibility = Visibility.values()[this.optionsPanel.headerSprite.getIndex()];
		// The footer value is narrowed to short, so values outside the short range wrap.
		this.editedAccount.footerValue = (short) this.optionsPanel.footerSprite.getValue();
	}

	private void submitAccount() {
		ServerCommand cmd = new UpdateAccountRequest(editedAccount);
		cmd.addListener(new CommandListener() {
			@Override
			public void onResult(boolean success) {
				// Local state is updated only for a successful request on the logged-in player's
				// own account.
				if (success && canvas.loggedPlayer.id == editedAccount.id) {
					DailyChallengeState loggedPlayer = canvas.loggedPlayer;
					// The logged player's logo takes the biography and its description takes the
					// country.
					loggedPlayer.logo = editedAccount.biography;
					loggedPlayer.freeNameChange = editedAccount.freeNameChange;
					loggedPlayer.description = editedAccount.country;
					loggedPlayer.authToken = editedAccount.authToken;
					// The stored name and a typed new password are what the next login sends.
					loggedPlayer.name = editedAccount.name;
					boolean newPassword = editedAccount.newPassword != null && !editedAccount.newPassword.isEmpty();
					// A non-empty typed password replaces the stored one; otherwise the password
					// copied in the constructor is kept.
					canvas.updateCredentials(editedAccount.name, newPassword ? editedAccount.newPassword : editedAccount.password);
					close();
					// freeNameChange here is the value copied before the request, so a free rename
					// never opens the coin scene.
					if (pendingNameChange && !loggedPlayer.freeNameChange) {
						pendingNameChange = false;
						CoinConsumeScene.create(CoinConsumeScene.CoinPack.forToken(ItemType.CHANGE_USERNAME_CONSUMABLE));
					} else {
						Toast.show(getString(283));
					}
				}
			}
		});
		cmd.execute();
	}

	private void copyAccountToForm() {
		// Name and password come from the logged player, not from the loaded account data.
		this.editPanel.userNameField.setValue(canvas.loggedPlayer.name);
		this.editPanel.passwordField.setValue(canvas.loggedPlayer.password);
		this.editPanel.emailField.setValue(this.editedAccount.email);
		this.editPanel.confirmField.setValue(this.editedAccount.biography);
		this.countrySelector.setCountryName(this.editedAccount.country);
		this.emailButton.setSelected(this.editedAccount.contactMethod == ContactMethod.EMAIL);
		this.optionsPanel.headerSprite.setIndex(this.editedAccount.visibility.ordinal());
		this.optionsPanel.footerSprite.setValue(this.editedAccount.footerValue);
	}

    /**
     * Password and email are checked only for the CalneNix provider; an empty password skips its
     * length check.
     */
    public boolean validateForm() {
    	// Each failed check shows its own message and stops, so only the first problem is
    	// reported.
    	if (InputValidator.isUserNameTooShort(editPanel.userNameField.getValue())) {
			DialogScene.showMessage(77);
			return false;
		}
    	
    	if (canvas.settings.getLoginMethod() == LoginMethod.CalneNix) {
    		if (editPanel.passwordField.getValue().length() > 0 && InputValidator.isPasswordTooShort(editPanel.passwordField.getValue())) {
				DialogScene.showMessage(78);
				return false;
			}
    	}
    	
    	if (canvas.settings.getLoginMethod() == LoginMethod.CalneNix) {
    		if (InputValidator.isTooShortSix(editPanel.emailField.getValue())) {
				DialogScene.showMessage(80);
				return false;
			}
    	}
    	
		return true;
	}

	/**
	 * Called from onShow and directly by openWithMode; a mode with no case here only scrolls
	 * nothing and resets.
	 */
	public void applyPendingMode() {
		Widget target = null;
		switch (mode) {
			case EDIT_NAME:
				editPanel.userNameField.requestFocus();
				target = editPanel.userNameField;
				break;
			case SELECT_COLOR:
				// color is a public field on the enum constant, so every use of SELECT_COLOR
				// shares it.
				if (mode.color != null) {
					colorPicker.refreshPalette(mode.color);
				}

				target = colorPicker;
				break;
			case SELECT_COUNTRY:
				countrySelector.onShow();
				target = countrySelector;
				// A scene that is not kept open saves as soon as a country is chosen.
				if (!mode.keepOpen) {
					countrySelector.setListener(new ModelObserver<String>() {
						@Override
						public void onChanged(String model) {
							submitChanges();
						}
					});
				}
				break;
			case EDIT_BIOGRAPHY:
				editPanel.confirmField.beginEditing();
				target = editPanel.confirmField;
				if (!mode.keepOpen) {
					editPanel.confirmField.setChangeListener(new TextConsumer() {
						@Override
						public void accept(String text) {
							submitChanges();
						}
					});
				}
				break;
		}

		// Scrolls the viewport so the focused field is visible.
		if (target != null) scrollPane.scrollToChildRect(target, Direction.DOWN, false);
		mode = AccountEditMode.NONE;
	}

	@Override
	public void onShow() {
		super.onShow();

		// The mode is applied once the scene is shown.
		applyPendingMode();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		buildLayout();
	}

	private void onSaveClicked() {
		if (validateForm()) {
			confirmUsernameChange();
		}
	}

	/**
	 * keepOpen decides in openWithMode whether the scene is pushed or only built to apply the
	 * mode.
	 */
	public enum AccountEditMode {
		NONE(true), EDIT_NAME(true), SELECT_COLOR(true), SELECT_COUNTRY(false), EDIT_BIOGRAPHY(false);

		private final boolean keepOpen;
		public Terrain color;

		private AccountEditMode(boolean keepOpen) {
			this.keepOpen = keepOpen;
		}

		public static AccountEditMode fromIndex(int index) {
			// Out-of-range indexes are clamped, e.g. -3 gives NONE and 9 gives EDIT_BIOGRAPHY.
			index = Math.max(0, Math.min(index, values().length - 1));
			return values()[index];
		}
	}

	@Override
    public void layoutScene() {
		// On taller screens extraOffsetX is passed as the header's second origin coordinate;
		// otherwise the header sits at the origin.
		if (SceneManager.getInstance().isScreenTaller()) {
			UiFactory.getInstance2();
			header.setOrigin(0.0F, UiFactory.extraOffsetX);
		} else {
			header.setOrigin(0, 0);
		}
		super.layoutScene();
	}

}
