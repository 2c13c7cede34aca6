/*
 * Shows a non-cancelable dialog of actions for one team, titled with the team's reference text.
 * openFor picks where to go: non-members go straight to the profile scene, invited members go to
 * the account scene, and only the other local members get this dialog. onInit builds the menu
 * once, and layoutScene later reads that same menu to set its minimum width, so onInit must run
 * before any layout. The rename and erase-bio buttons share one lazily created callback that sends
 * the edited text as a private chat message.
 */
package calnenix.scene.team;

import app.battle.Team;
import app.chat.ChatRoom;
import app.chat.net.RewardAdPacket;
import app.input.ClickListener;
import app.layout.VerticalStack;
import editor.TextEditor;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.ui3.Language;
import app.widget.IconTextButton;

import app.battle.TextUtil;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.DialogScene;

public class TeamInteractionDialogScene
		extends DialogScene {

	/**
	 * The team this dialog acts on. Its key prefills the admin commands, and its player id opens
	 * the profile and account scenes.
	 */
	private final Team team;
	private TextEditor.Callback chatCallback;
	private Widget menu;
	private IconTextButton profileButton;
	private IconTextButton accountButton;
	private IconTextButton leaveButton;
	private IconTextButton eraseBioButton;

	public TeamInteractionDialogScene(Team team) {
		this.team = team;
		setCancelable(false);
	}

	/**
	 * Creates the shared callback on first use, so adding both admin buttons builds it only once.
	 */
	private void addEraseBioButton() {
		if (this.chatCallback == null) {
			createChatCallback();
		}
		this.eraseBioButton = app.createButton(this, 87, "Erase Bio...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// Closes the dialog first, then opens the text editor prefilled with the command
				// and the team key, such as "/erase team bio " plus the key. Confirming passes the
				// edited text to chatCallback.
				TeamInteractionDialogScene.this.close();
				TeamInteractionDialogScene.this.canvas.getTextEditor().show("Erase team bio ...", "/erase team bio " + TeamInteractionDialogScene.this.team.getKey(), 1000, 0, TeamInteractionDialogScene.this.chatCallback);
			}
		});
		this.menu.addChild(this.eraseBioButton);
	}

	private void addRenameButton() {
		if (this.chatCallback == null) {
			createChatCallback();
		}
		this.eraseBioButton = app.createButton(this, 87, "Rename...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				TeamInteractionDialogScene.this.close();
				TeamInteractionDialogScene.this.canvas.getTextEditor().show("Rename ...", "/rename team " + TeamInteractionDialogScene.this.team.getKey(), 1000, 0, TeamInteractionDialogScene.this.chatCallback);
			}
		});
		this.menu.addChild(this.eraseBioButton);
	}

	/**
	 * Rows are added in this order: profile, account (local members only), rename and erase bio
	 * (admins only), and leave last. They are stacked vertically, centered, with three quarters of
	 * the app spacing between rows.
	 */
	private Widget buildMenu() {
		this.menu = new Widget();
		this.profileButton = app.createButton(this, 85, getString(273), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				TeamInteractionDialogScene.this.close();
				TeamProfileScene.openTeam(TeamInteractionDialogScene.this.team.player.id);
			}
		});
		this.accountButton = app.createButton(this, 45, getString(288), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				TeamInteractionDialogScene.this.close();
				TeamAccountScene.openTeamAccount(TeamInteractionDialogScene.this.team.player.id);
			}
		});
		this.leaveButton = app.createButton(this, 66, getString(1263), new ClickListener() {
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				TeamInteractionDialogScene.this.close();
				// Copies the encoded team-profile link to the clipboard, then shows a confirmation
				// toast.
				AppInstance.getInstance().getAdsHandler().copyToClipboard(LinkAction.forTeamProfile(TeamInteractionDialogScene.this.team).encode());

				Toast.show(TeamInteractionDialogScene.this.getString(1294));
			}
		});
		this.menu.addChild(this.profileButton);
		if (this.team.isLocalMember()) {
			this.menu.addChild(this.accountButton);
		}
		if (this.canvas.loggedPlayer.isAdmin()) {
			addRenameButton();
			addEraseBioButton();
		}
		this.menu.addChild(this.leaveButton);
		this.menu.setLayout(new VerticalStack(app.spacing * 0.75F).align(Alignment.CENTER).fillWidth(true));
		return this.menu;
	}

	/**
	 * Cancel does nothing. Otherwise the text is normalized and sent as a private message from the
	 * logged player, through a packet built on a freshly reset chat room.
	 */
	private void createChatCallback() {
		this.chatCallback = new TextEditor.Callback() {
			@Override
			public void onFinish(boolean canceled, String text) {
				if (!canceled) {
					ChatRoom chatRoom = new ChatRoom();
					chatRoom.reset(-145, Language.toChatCode((byte) 16));

					PrivateMessage msg = new PrivateMessage(TeamInteractionDialogScene.this.canvas.loggedPlayer.id, TextUtil.normalize(text));

					new RewardAdPacket(chatRoom, msg).execute();
				}
			}
		};
	}

	/**
	 * Non-members never get this dialog, and members whose seat is INVITED are sent to the account
	 * scene instead.
	 */
	public static void openFor(Team team) {
		if (team.isLocalMember()) {
			if (team.getLocalMember().seat == Team.Seat.INVITED) {
				TeamAccountScene.openTeamAccount(team.player.id);
			} else {
				SceneManager.push(new TeamInteractionDialogScene(team));
			}
		} else {
			TeamProfileScene.openTeam(team.player.id);
		}
	}

	@Override
	protected void onInit() {
		super.onInit();


		IconTextButton headerButton = this.dialogPanel.getTitleBar();
		headerButton.setFont(app.titleFont);

		headerButton.setText(textBuilder.reset().appendUnitRef(this.team).toString());

		this.dialogPanel.getContent().addChild(buildMenu());
	}

	@Override
	public void layoutScene() {
		IconTextButton headerButton = this.dialogPanel.getTitleBar();

		// The width is at least 480 and at least the title's width, then capped at the screen
		// width. For a title 600 wide on a 540-wide screen, the minimum becomes 540.
		float minMenuWidth = Math.max(480.0F, app.baseFont.getStringWidth(headerButton.getText()));
		// Must be set before super.layoutScene() so the layout pass uses it.
		this.menu.getLayout().minWidth = Math.min(minMenuWidth, SceneManager.getWidth());

		super.layoutScene();
	}
}
