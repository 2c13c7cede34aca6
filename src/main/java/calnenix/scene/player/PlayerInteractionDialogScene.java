/*
 * Builds a menu dialog of actions on one player, opened from a chat message, from a bare player
 * reference or from a tournament entry. Construction sets the public show flags from the player,
 * the message text, the mute list and the open scenes, and buildButtons reads them later in onInit
 * to add one button per enabled action. It also adds moderator buttons chosen only by the logged
 * player's privileges. Most buttons close the dialog and hand off to another scene, the text
 * editor, the clipboard or a server command. Block, remove-friend and mute first show a
 * confirmation dialog, and the hex and skip actions reach the running game through findGameScene.
 */
package calnenix.scene.player;

import java.util.regex.Matcher;

import app.chat.ChatRoom;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.battle.CommandType;
import app.ui3.AppContext;
import app.ui3.MutedPlayers;

import editor.TextEditor;

import calnenix.scene.ingame.InGameScene;

import app.pointer.PointerInputEvent;

import app.layout.LayoutBase;
import app.layout.VerticalStack;

import app.input.ClickListener;

import app.chat.net.ChatTargetPacket;
import app.chat.net.RewardAdPacket;

import app.battle.HexPosition;
import app.battle.Team;

import app.render.AppInstance;

import app.session.Visibility;

import anim.NinePatchLayout;
import app.ui3.Language;

import app.gamesettings.OnlineGameSettings;

import app.shop2.ItemType;

import app.request3.ShowPlayerProfileCommand;
import app.request3.GameLoadRequest;
import app.request3.ApplyGameRequest;

import game.scene.Scene;
import game.scene.SceneManager;

import app.battle.TextUtil;

import app.net.commands.TournamentJoinCommand;
import app.net.commands.TournamentListCommand;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.ReplayNavigator;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.ChatScene;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.chat.SendPrivateMessageDialogScene;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.games.GameNotStartedScene;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.menu.support.MenuDialogScene;
import calnenix.scene.team.TeamAccountScene;
import calnenix.scene.tournament.Tournament;
import calnenix.scene.tournament.TournamentRegistrantsScene;

import app.chat2.BoardView;

import ui.widget.Alignment;
import ui.widget.Widget;

public class PlayerInteractionDialogScene extends MenuDialogScene {

	/**
	 * True only when the message carries a game replay link; it enables the view button that opens
	 * that link.
	 */
	public boolean replayView;
	public boolean showProfileOption, showUnitube, showChatText;
	public boolean showHex;
	/**
	 * Group 2 of the first HEX_TAG_PATTERN match; it is shown in the button label and parsed by
	 * HexPosition on click.
	 */
	public String hexText;
	public boolean showSkip;
	/**
	 * Replay position parsed from group 2 of REPLACEMENT_PATTERN; meaningful only when showSkip is
	 * true.
	 */
	public int skipIndex;
	public boolean showShareLink;

	public boolean showMessage, showGift;
	public boolean showTournamentKick;
	/**
	 * Fallback editor callback built by initNameCallback; the moderator buttons use it only when
	 * editorCallback is null.
	 */
	private TextEditor.Callback sendCallback;
	private BoardView boardView;
	protected final CommandType player;
	protected final PrivateMessage message;
	/**
	 * Callback from the chat that opened the dialog; it is null in the player-only and tournament
	 * constructors, which also turn mention off.
	 */
	private final TextEditor.Callback editorCallback;
	public boolean showMention;
	public boolean showMute;
	public boolean showUnmute;
	/**
	 * Set only by the tournament constructor, before initState, so loadPlayerState sees it and
	 * turns on the kick button.
	 */
	private Tournament tournament;
	public boolean showInviteToGame;
	public boolean showAddFriend;
	public boolean showRemoveFriend;
	public boolean showBlock;
	/** Offers to form a team with the player. */
	public boolean showAcceptTeam;
	/**
	 * Asked for by the profile; the moderator options follow the logged player's privileges
	 * alone, and the protocol has no promote or demote command, so nothing more is shown.
	 */
	public boolean showControlPanel;
	public boolean showPromote, showDemote;

	/**
	 * Builds the player from the message, then overrides flags after initState: invite is dropped
	 * when the message's game id is not a lobby chat id, both friend buttons are turned off, and
	 * block is turned on, which the other constructors leave false.
	 */
	public PlayerInteractionDialogScene(PrivateMessage message, TextEditor.Callback editorCallback) {
		this.message = message;
		this.editorCallback = editorCallback;
		player = new CommandType(message);
		// Mention needs a callback to send the edited text into, and is never offered on the
		// logged player's own message.
		showMention = player.id != canvas.loggedPlayer.id && editorCallback != null;
		initState();

		if (!Language.hasLobbyChatGameId(message.gameId))
			showInviteToGame = false;

		showAddFriend = false;
		showRemoveFriend = false;
		showBlock = true;
	}

	/**
	 * Checks the top scene first, then walks the stack from the highest index down, returning the
	 * first InGameScene found, or null when none is open.
	 */
	public static InGameScene findGameScene() {
		SceneManager manager = SceneManager.getInstance();
		Scene top = manager.getTop();
		if (top instanceof InGameScene) {
			return (InGameScene) top;
		} else {
			// look further down the scene stack
			for (int i = manager.getSceneCount() - 1; i >= 0; --i) {
				Scene scene = manager.getScene(i);
				if (scene instanceof InGameScene) {
					return (InGameScene) scene;
				}
			}
		}

		return null;
	}

	public void updateMute(boolean mute) {
		// The dialog closes before the mute state changes; the chat's message list is then flagged
		// for refresh, and with no chat open only the mute list changes.
		remove();
		if (mute)
			MutedPlayers.getInstance().mute(player);
		else
			MutedPlayers.getInstance().unmute(player);

		ChatScene chatScene = findChatScene();
		if (chatScene != null) {
			chatScene.messageList.needsRefresh = true;
		}
	}

	/**
	 * menuScene may be null; on OK it and the confirmation close before the ApplyGameRequest for
	 * the friend runs, while cancel leaves the menu open.
	 */
	protected void confirmRemoveFriend(final Scene menuScene, final CommandType friend) {
		final String title = getString(366);
		final String body = textBuilder.reset().appendPlayerIcon(friend).appendPlayer(friend).toString();
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, body);
		dialog.setOkListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				if (menuScene != null) {
					menuScene.remove();
				}
				dialog.remove();
				new ApplyGameRequest(friend).execute();
			}
		});

		SceneManager.show(dialog);
	}

	protected void confirmBlock(final Scene menuScene) {
		// Rebuilt from the message, so this path relies on the message constructor; protected
		// players get an error message instead of a confirmation.
		CommandType p = new CommandType(message);

		if (p.isProtected()) {
			DialogScene.showMessage(153, 1289);
			return;
		}

		final String title = textBuilder.reset().appendPlayerIcon(p).appendPlayerPlain(p).toString();
		final String body = TextUtil.fill(getString(1287), '#', 1);
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, body);
		dialog.setBodyFont(AppContext.getFonts().fontWhite);

		dialog.setOkListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				if (menuScene != null) {
					menuScene.remove();
				}
				dialog.remove();
				ServerCommand command = new ChatTargetPacket(message);
				command.addListener(new CommandListener() {

					// After the server replies, a ChatTargetPacket goes out for each child of the
					// blocked message whether or not the reply was ok; the success message appears
					// only when ok is true.
					@Override
					public void onResult(boolean ok) {
						if (message.children.size() > 0) {
							for (PrivateMessage m : message.children) {
								new ChatTargetPacket(m).start();
							}
						}

						if (ok)
							DialogScene.showMessage(357, 1295);
					}
				});

				command.execute();
			}
		});

		SceneManager.show(dialog);
	}

	protected void confirmMute() {
		final String body = textBuilder.reset().appendPlayerIcon(player).appendPlayer(player).toString();
		final ConfirmationDialogScene dialog = new ConfirmationDialogScene(getString(1336), body);

		dialog.setOkListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// updateMute also removes this dialog, so both layers close on OK.
				dialog.remove();
				updateMute(true);
			}
		});
		SceneManager.show(dialog);
	}

	protected void addFriendButton() {
		addIconButton(21, getString(309), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// Friendship is checked again on click because buildButtons checked it earlier; if
				// the player is already a friend the click does nothing and the dialog stays open.
				if (!canvas.loggedPlayer.isFriend(player)) {
					remove();
					new ShowPlayerProfileCommand(player.name).execute();
				}
			}
		});
	}

	protected void addBanButton() {
		// The fallback callback is created at build time so the click can use whichever callback
		// exists; fine, rename, bio erase and addCommandButton follow the same pattern.
		if (editorCallback == null)
			initNameCallback();

		addIconButton(86, "Ban ...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				// The editor opens prefilled with the command so it can be edited before sending.
				app.getTextEditor().open("Ban ...",
						"/ban \"" + player.name + "\" from chat for 24 hours", 1000,
						0, editorCallback != null ? editorCallback : sendCallback);
			}
		});
	}

	protected void addShareButton() {
		addIconButton(66, getString(1263), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				// Copies the encoded profile link of the player, not the message text.
				AppInstance.getInstance().getClipboard().copyToClipboard(LinkAction.forPlayerProfile(player).encode());
				Toast.showText(getString(1294));
			}
		});
	}

	protected void addCopyMessageButton() {
		addIconButton(57, getString(1218), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();

				String text = message.text;
				Matcher matcher = PrivateMessage.EFFECT_PATTERN.matcher(text);
				// groupCount is fixed by the pattern, not by the text, so markup is stripped only
				// while EFFECT_PATTERN has exactly two groups. replaceAll resets the matcher and
				// removes every match, not just the one found.
				if (matcher.find() && matcher.groupCount() == 2) {
					text = matcher.replaceAll("");
				}

				AppInstance.getInstance().getClipboard().copyToClipboard(text);

				Toast.showText(getString(1294));
			}
		});
	}

	protected void addInviteButton() {
		addIconButton(98, getString(270), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				openCreateGame();
			}
		});
	}

	protected void addJoinTeamButton() {
		addIconButton(24, getString(1015), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// The player is loaded first because the visibility check below reads the loaded
				// copy, not the local one.
				final GameLoadRequest request = new GameLoadRequest(player.id);
				request.addListener(new CommandListener() {

					@Override
					public void onResult(boolean ok) {
						// Refuses unless the load succeeded and the player is visible to all, or
						// visible to friends and the loaded player counts the logged player as a
						// friend. Example: ONLY_FRIENDS where the loaded player's friends exclude
						// the logged player gives message 1601 and the dialog stays open.
						if (!ok || !(request.player.visibility.equals(Visibility.ALL)
								|| (request.player.visibility.equals(Visibility.ONLY_FRIENDS)
								&& request.player.isFriend(canvas.loggedPlayer)))) {
							DialogScene.showMessage(153, 1601);
							return;
						}

						remove();
						// Two seats: seat 1 gets this player marked INVITED, and seat 0 is left as
						// Team.create made it.
						Team team = Team.create(2);
						team.members[1].player = player;
						team.members[1].seat = Team.Seat.INVITED;
						SceneManager.show(new TeamAccountScene(team));
					}
				});

				request.start();
			}
		});
	}

	protected void addBioEraseButton() {
		if (editorCallback == null)
			initNameCallback();

		addIconButton(15, "Erase bio...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				app.getTextEditor().open("Erase bio...",
						"/erase player bio \"" + player.name + "\"", 1000, 0,
						(editorCallback != null ? editorCallback : sendCallback));
			}
		});
	}

	protected void addAssignButton() {
		final ChatScene chat = findChatScene();

		if (chat != null) {
			// The button toggles: with no filter it filters the chat to this player, and with any
			// filter set, even another player's, it clears it.
			if (chat.getChatPanel().getFilterUser() == null) {
				addIconButton(123, getString(1275), new ClickListener() {

					@Override
					public void onClick(PointerInputEvent e, Widget w) {
						remove();
						chat.getChatPanel().setFilterUser(player);
						chat.refresh();
					}
				});
			} else {
				addIconButton(123, getString(824), new ClickListener() {

					@Override
					public void onClick(PointerInputEvent e, Widget w) {
						remove();
						chat.getChatPanel().setFilterUser(null);
						chat.refresh();
					}
				});
			}
		}
	}

	protected void addFineButton() {
		if (editorCallback == null)
			initNameCallback();
		addIconButton(15, "Fine ...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				app.getTextEditor()
						.open("Fine ...", "/fine player \"" + player.name +
										"\" for 50 uc with reason \"Tournament rules violation\"",
								1000, 0, (editorCallback != null ? editorCallback
										: sendCallback));
			}
		});
	}

	protected void addGiftButton() {
		addIconButton(11, getString(1146), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// The dialog stays open; the shop shows the gift item and then runs the gift for
				// this player.
				ShopScene.showSkuThenRun(ItemType.GIFT_TO_PLAYER, null, player);
			}
		});
	}

	protected void addSkipButton() {
		addIconButton(111, getString(273), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();

				InGameScene game = findGameScene();
				// Jumps only when an in-game scene with a replay exists; otherwise the click just
				// closes the dialog.
				if (game != null &&
						game.getGame() != null &&
						game.getGame().replay != null)
				{
					game.getGame().view.closePopups();
					game.getGame().replay.jumpTo(skipIndex);
				}
			}
		});

	}

	protected void addMuteButton() {
		// Muting goes through confirmMute, whereas unmute acts at once.
		addButtonWithTextId(278, 1336, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				confirmMute();
			}
		});
	}

	@Override
	protected void onInit() {
		// Buttons, and the board view made in buildButtons, must exist before super.onInit runs
		// and before the board is added to the title bar.
		buildButtons();
		super.onInit();
		dialogPanel.getTitleBar().addChild(boardView);
	}

	protected void addMessageButton() {
		addIconButton(26, getString(1240), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				SceneManager.show(new SendPrivateMessageDialogScene(player));
			}
		});
	}

	protected void addRemoveFriendButton() {
		addIconButton(22, getString(366), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				if (canvas.loggedPlayer.isFriend(player)) {
					// This dialog is passed as the menu, so it closes only when the removal is
					// confirmed.
					confirmRemoveFriend(PlayerInteractionDialogScene.this, player);
				}
			}
		});
	}

	protected void addRenameButton() {
		if (editorCallback == null)
			initNameCallback();
		addIconButton(15, "Rename ...", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				app.getTextEditor().open("Rename ...",
						"/rename \"" + player.name + "\"", 1000, 0,
						(editorCallback != null ? editorCallback : sendCallback));
			}
		});
	}

	/** Opens the editor on a chat command about the player, as the rename option does. */
	protected void addCommandButton(final String title, final String command) {
		if (editorCallback == null)
			initNameCallback();
		addIconButton(15, title, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				// The command string is used as given, so callers must put any player name into
				// it.
				app.getTextEditor().open(title, command, 1000, 0,
						(editorCallback != null ? editorCallback : sendCallback));
			}
		});
	}

	protected void addUnitubeButton() {
		addButtonWithTextId(417, 642, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// Without privilege 256 the subscription banner shows and the dialog stays open.
				if (!canvas.loggedPlayer.hasPrivilege(256L)) {
					app.showSubscriptionBanner();
					return;
				}

				remove();
				trackEvent("UNITUBE_PLAYER");
				ReplayNavigator.filterByTeamSize(player.boxedId());
			}
		});
	}

	protected void addBlockButton() {
		addIconButton(28, getString(1291), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				confirmBlock(PlayerInteractionDialogScene.this);
			}
		});
	}

	protected void addMentionButton() {
		addIconButton(111, getString(883), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				// Uses editorCallback with no fallback; the constructors set showMention only when
				// it is non-null.
				app.getTextEditor().open(getString(393),
						"@" + player.name + ": ", 1000, 0,
						editorCallback);
			}
		});
	}

	protected void addUnmuteButton() {
		addIconButton(272, getString(1337), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				updateMute(false);
			}
		});
	}

	protected void addKickButton() {
		addIconButton(75, getString(1010) + " / Kick", new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				ServerCommand command = new TournamentJoinCommand(tournament, false, player.boxedId().intValue());
				command.addListener(new CommandListener() {

					@Override
					public void onResult(boolean ok) {
						// The dialog closes on any result; only on success is an open registrants
						// scene closed and reopened with a fresh TournamentListCommand so the list
						// reflects the kick.
						remove();

						if (ok) {
							TournamentRegistrantsScene scene = (TournamentRegistrantsScene) SceneManager.find(TournamentRegistrantsScene.class);
							if (scene != null) {
								scene.remove();
								TournamentRegistrantsScene.openRegistrants(tournament, new TournamentListCommand(tournament));
							}
						}
					}
				});
				command.execute();
			}
		});
	}

	protected void addHexButton() {
		addIconButton(64, "#hex " + hexText, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();

				// search for an existing game scene
				InGameScene game = findGameScene();
				// check for a valid hex position
				HexPosition position = HexPosition.parse(hexText);
				// The conditions short-circuit, so focusHex runs only on a live game and a parsed
				// position other than NONE; popups close and the toast points at the hex only when
				// focusHex returns true.
				if (game != null &&
						game.getGame() != null &&
						!position.equals(HexPosition.NONE) &&
						game.getGame().focusHex(position)) {
					game.getGame().view.closePopups();
					Toast.showHexMessage(message.flags.name + ": " + message.text, Toast.durationFor(message.text), position);
				}
			}
		});
	}

	protected void addProfileButton() {
		addIconButton(85, getString(405), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				PlayerProfileScene.openProfile(player.id);
			}
		});
	}

	protected void addViewButton() {
		addIconButton(39, getString(642), new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				remove();
				// Reached only when replayView is true, which requires message and its ui to be
				// non-null.
				message.ui.open();
			}
		});
	}

	protected void openCreateGame() {
		// search for an existing game scene
		final InGameScene game = findGameScene();

		// open custom game scene
		if (game != null &&
				game.getGame() != null &&
				game.getGame().players.length == 2) {
			CreateCustomOnlineGameScene.openGame(game.getGame().getSettings(), player);
		} else {
			OnlineGameSettings settings = new OnlineGameSettings(true);
			settings.addPlayer(player);
			settings.finish();
			SceneManager.show(new CreateCustomOnlineGameScene(settings));
		}
	}

	protected void buildButtons() {
		// The board view is created first so onInit can add it. The add calls below run in
		// display order.
		createBoardView();

		if (showHex)
			addHexButton();
		if (showSkip) {
			addSkipButton();
		}

		if (replayView)
			addViewButton();

		if (showInviteToGame)
			addInviteButton();

		if (showProfileOption)
			addProfileButton();

		if (showUnitube) {
			addUnitubeButton();
		}

		// Both friend checks use isFriend at build time, so at most one of the two buttons
		// appears.
		if (showAddFriend && !isFriend())
			addFriendButton();
		if (showRemoveFriend && isFriend())
			addRemoveFriendButton();

		if (showMention) {
			addMentionButton();
		}

		if (showChatText) {
			addCopyMessageButton();
		}

		if (showShareLink) {
			addShareButton();
		}

		if (showMessage) {
			addMessageButton();
		}

		// The team button's visibility rules are checked only on click, against the server
		// settings.
		if (showAcceptTeam)
			addJoinTeamButton();

		if (showBlock) {
			addBlockButton();
		}

		if (showGift) {
			addGiftButton();
		}

		// loadPlayerState sets these from the mute list, so at most one of mute and unmute is
		// shown.
		if (showMute)
			addMuteButton();
		if (showUnmute)
			addUnmuteButton();
		if (showTournamentKick)
			addKickButton();

		if (showChatText)
			addAssignButton();

		// Moderator buttons depend only on the logged player's privileges: privilege 1 adds ban,
		// and privilege 2 adds fine, rename and bio erase.
		if (canvas.loggedPlayer.hasPrivilege(1L)) {
			addBanButton();
		}

		if (canvas.loggedPlayer.hasPrivilege(2L)) {
			addFineButton();
			addRenameButton();
			addBioEraseButton();
		}

		LayoutBase layout = new VerticalStack(app.spacing * 0.75f).setHorizontalAnchor(Alignment.CENTER)
				.setChildrenForcedToMaxWidth(true);
		// Example: spacing 20 and canvas height 800 give a gap of 15 between buttons and a height
		// limit of 740, keeping three spacings free.
		layout.maxHeightLimit = canvas.getHeight() - app.spacing * 3;
		contentPanel.setLayout(layout);
	}

	protected void createBoardView() {
		boardView = new BoardView();

		boardView.setInteractive(false);
		boardView.setPlayer(player);
		// The frame's outer margin also sizes the viewport margin below.
		NinePatchLayout margin = app.guiSheet.get(56).copy();
		boardView.setFrame(margin);
		boardView.updateLayout();

		// The viewport margin is the frame's vertical outer margin plus the default padding, set
		// after updateLayout and before pack.
		boardView.viewport.setMargin(margin.outerMargin.getVertical() + app.defaultPadding);
		boardView.pack();
	}

	protected void loadPlayerState() {
		// The own-profile check uses equals, while the mention and mute checks compare ids.
		boolean ownProfile = canvas.loggedPlayer.equals(player);

		showProfileOption = true;
		showUnitube = true;
		replayView = message != null &&
				message.ui != null &&
				message.ui.type == LinkAction.ActionType.VIEW_GAME_REPLAY;

		// Invite is hidden for self, for computer players, for replays, and while a game-setup
		// scene is already open.
		showInviteToGame = !ownProfile &&
				!replayView &&
				!player.isComputer() &&
				!SceneManager.isOpen(GameNotStartedScene.class) &&
				!SceneManager.isOpen(CreateCustomOnlineGameScene.class);
		showAddFriend = !ownProfile && !player.isComputer();
		showRemoveFriend = showAddFriend;
		showChatText = message != null;

		showHex = false;
		hexText = "";
		if (message != null) {
			// Only the first hex tag is used.
			Matcher matcher = PrivateMessage.HEX_TAG_PATTERN.matcher(message.text);
			if (matcher.find()) {
				showHex = true;
				hexText = matcher.group(2);
			}
		}

		if (message != null) {
			// showSkip keeps its false default when nothing matches; otherwise group 2 of the
			// first match is parsed as the index.
			Matcher matcher = PrivateMessage.REPLACEMENT_PATTERN.matcher(message.text);
			if (matcher.find()) {
				showSkip = true;
				skipIndex = Integer.valueOf(matcher.group(2));
			}
		}

		showMessage = !player.isComputer();
		MutedPlayers muted = MutedPlayers.getInstance();
		int self = AppContext.getApp().loggedPlayer.id;
		// The logged player can't mute themselves, and a player already muted can only be unmuted.
		showMute = !muted.isMuted(player) && player.id != self;
		showUnmute = muted.isMuted(player);

		showTournamentKick = (tournament != null);
		showAcceptTeam = true;
	}

	protected ChatScene findChatScene() {
		// Returns null when no chat scene is open, and callers check for that.
		return (ChatScene) SceneManager.find(ChatScene.class);
	}

	/**
	 * Must run after player, message and tournament are set, since loadPlayerState reads them; the
	 * constructors override flags only after it returns.
	 */
	protected void initState() {
		title = getString(667);
		compactButtons = true;
		loadPlayerState();
	}

	protected void initNameCallback() {
		sendCallback = new TextEditor.Callback() {
			@Override
			public void onDone(boolean cancelled, String command) {
				// A cancelled edit sends nothing; otherwise the sanitized text goes out as a
				// message from the logged player through a RewardAdPacket on a freshly reset chat
				// room.
				if (cancelled == false) {
					ChatRoom room = new ChatRoom();
					room.reset(-145, Language.toChatCode((byte) 16));
					command = TextUtil.sanitize(command);
					PrivateMessage msg = new PrivateMessage(canvas.loggedPlayer.id,
							command);
					new RewardAdPacket(room, msg).start();
				}
			}
		};
	}

	protected boolean isFriend() {
		return canvas.loggedPlayer.isFriend(player);
	}

	/**
	 * Without a message there is no chat text, hex, skip, replay or mention; mute and unmute are
	 * forced off, and block keeps its false default.
	 */
	public PlayerInteractionDialogScene(CommandType player) {
		this.player = player;
		this.message = null;
		this.editorCallback = null;
		this.showMention = false;
		initState();
		showMute = false;
		showUnmute = false;
	}

	/**
	 * Same as the player-only constructor, but the tournament turns kick on and invite is forced
	 * off.
	 */
	public PlayerInteractionDialogScene(CommandType player, Tournament tournament) {
		this.player = player;
		this.message = null;
		this.editorCallback = null;
		this.showMention = false;
		this.tournament = tournament;
		initState();
		showInviteToGame = false;
		showMute = false;
		showUnmute = false;
	}
}
