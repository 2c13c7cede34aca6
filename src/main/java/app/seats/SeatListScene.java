/*
 * Shows a game's seats as a list of SeatRow widgets that are fed by a PlayerList model. Selecting
 * an occupied seat that is not removable does one of two things: it opens a text editor for the
 * handicap, or it opens a player interaction dialog. The editor's result comes back through
 * nameEditListener, and the static pendingPlayer carries the chosen seat to it. Each row rebinds
 * itself to its seat from userData in onBeforeLayout, where it rebuilds its labels through one
 * shared TextBuilder. The row's buttons start server commands whose callbacks refresh the games
 * scene and this list.
 */
package app.seats;

import action.ReplayController;
import anim.MarkupFont;
import app.ui3.UiFactory;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.CommandType;
import app.battle.CommandType.PlayerType;
import app.battle.UnitRace;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.gamesettings.ExitGameRequest;
import app.gamesettings.PendingRequest;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import calnenix.scene.list.CalneNixScene;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.session.GameSyncScene;
import app.scene.setup.PlayerSetupScene;
import game.scene.Scene;
import game.scene.SceneManager;
import editor.TextEditor;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.game.selector.dialog.SelectPlayerSeatDialogScene;
import calnenix.scene.game.selector.dialog.SelectPlayerSeatForGameDialogScene;
import calnenix.scene.games.RemovePlayerConfirmationDialogScene;
import calnenix.scene.ingame.InGameWarReportScene;
import calnenix.scene.player.PlayerInteractionDialogScene;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.StateBackground;

public class SeatListScene extends CalneNixScene {

	private final PlayerList playerList;

	private final Game game;

	private float seatScale;

	private final Scene parentScene;

	/**
	 * Set by the selection observer just before the editor opens, and read when the editor
	 * returns. It is static, so every instance of this scene shares it.
	 */
	private static GamePlayer pendingPlayer;

	private final TextEditor.Listener nameEditListener = new TextEditor.Listener() {
		// The edited text arrives in the parameter named handicap. Integer.valueOf throws
		// NumberFormatException if that text is not an integer.
		@Override public void onResult(boolean cancelledByUser, String handicap) {
			if (!cancelledByUser) {
				int handicapValue = Integer.valueOf(handicap);
				if (pendingPlayer != null) {
					pendingPlayer.handicap = handicapValue;
					// The parent scene is removed first, and then the war report is shown with
					// game.scene as its parent.
					parentScene.remove();
					SceneManager.showScene(new InGameWarReportScene(game).setParent(game.scene));
				}
			}
		}
	};

	public SeatListScene(Scene parentScene, final Game game) {
		this.parentScene = parentScene;
		this.game = game;
		this.setAlignment(Alignment.MIN);

		this.playerList = new PlayerList(game);
		playerList.addObserver(new ModelObserver<GamePlayer>() {
			@Override public void onChanged(GamePlayer selectedItem) {
				// Only occupied seats that isRemovable rejects react here. Empty seats and seats
				// the local player can still reconfigure are ignored.
				if (isOccupied(selectedItem) && !isRemovable(selectedItem)) {
					// Remote games react only when names are editable. Otherwise nothing happens.
					if (!game.playMode.isRemote() || game.nameEditable) {
						if (game.nameEditable) {
							final TextEditor textEditor = canvas.getTextEditor();
							pendingPlayer = selectedItem;
							// The prompt is the player's name followed by text 106, and the editor
							// starts with the current handicap as text.
							textEditor.open(selectedItem.player.name + " " + getText(106),
									selectedItem.handicap + "", 6, 4, nameEditListener);
						} else {
							final Scene scene = new PlayerInteractionDialogScene(selectedItem.player);
							// Clears the list selection once the interaction dialog unloads.
							scene.onUnload = new Runnable() {
								@Override public void run() {
									playerList.setSelectedIndex(-1);
								}
							};
							SceneManager.showScene(scene);
						}
					}
				}
			}
		});
		this.setModel(playerList);
	}

	/**
	 * True when the local player owns this unblocked seat in an editable game, it is not the local
	 * player's turn, the turn is not locked and the seat's race lock is off. playerNumber must be
	 * a valid index into raceLocks.locks.
	 */
	private boolean isRemovable(GamePlayer seat) {
		return game.isEditableGame() && !seat.isBlocked() && seat.isLocalPlayer()
				&& !game.isLocalPlayersTurn() && !game.isTurnLocked()
				&& !game.getMap().raceLocks.locks[seat.playerNumber].locked;
	}

	private boolean isOccupied(GamePlayer seat) {
		return seat != null && seat.player != null;
	}

	public PlayerList getPlayerList() {
		return playerList;
	}

	/**
	 * Lays the rows out again, so they show the seats' current state.
	 */
	public void refreshSeat() {
		refreshLayout();
	}

	/**
	 * seatScale is read only in the SeatRow constructor, as the avatar's alpha fraction, so rows
	 * built earlier keep their old value. Until this is called, seatScale is 0.
	 */
	public void setSmallSeats(boolean compactMode) {
		seatScale = compactMode ? 0.4f : 1f;
	}

	@Override
	public Widget obtainItemSprite(Widget reusableView, int position, Object item) {
		Widget widget;
		if (reusableView == null) {
			widget = new SeatRow();
		} else {
			widget = reusableView;
		}
		return widget;
	}

	private class SeatRow extends StateBackground {

		private final MarkupFont font;
		private final TextBuilder textBuilder;
		private final Widget avatar;
		private final BitmapLabel nameLabel;
		private final IconTextButton statusButton;
		private final BitmapLabel infoLabel;
		private final BitmapLabel titleLabel;
		private final BitmapLabel subtitleLabel;
		private final IconTextButton removeButton;
		private final StateBackground contentPanel;
		private final PlayerSetupScene seatPicker;
		private GamePlayer seatPlayer;

		/**
		 * Which children get attached depends on game flags at construction time. titleLabel is
		 * attached only for online games, subtitleLabel only when names are editable, and
		 * removeButton and seatPicker only for editable games. statusButton starts detached, and
		 * onBeforeLayout swaps it with infoLabel.
		 */
		public SeatRow() {
			gameData.applyBackground(getChildOverlay());
			this.font = gameData.baseFont;
			this.textBuilder = new TextBuilder();
			this.avatar = gameData.createAvatar();
			avatar.setAlphaFraction(seatScale);
			this.nameLabel = new BitmapLabel(font, "");
			nameLabel.layoutWeightX = 0;
			this.infoLabel = new BitmapLabel(font, "");

			this.statusButton = gameData.createIconButton(parentScene, -1, new ClickListener() {
				@Override public void onClick(PointerInputEvent event, Widget sender) {
					showSeatChooser();
				}
			});

			this.titleLabel = new BitmapLabel(font, "");
			this.subtitleLabel = new BitmapLabel(font, "");
			this.removeButton = gameData.createMenuItem(parentScene, 69);
			removeButton.setAlphaFraction(0.75f);
			removeButton.setActionListener(new ClickListener() {
				@Override public void onClick(PointerInputEvent event, Widget sender) {
					// The confirmation dialog receives this scene along with the seat that the row
					// currently shows.
					SceneManager.showScene(new RemovePlayerConfirmationDialogScene(seatPlayer, SeatListScene.this));
				}
			});

			contentPanel = new StateBackground();
			contentPanel.setLayout(new HorizontalStack().setAlignment(Alignment.CENTER));
			contentPanel.getLayout().gapY = font.getLineHeight() * 2;
			contentPanel.padding.set(0, 0, 0, 0);
			contentPanel.policyWidth = SizeRule.FROM_PARENT;
			contentPanel.policyHeight = SizeRule.FROM_CHILDREN;
			contentPanel.addChild(nameLabel);
			contentPanel.addChild(infoLabel);
			contentPanel.setChildAttached(titleLabel, game.isOnline());
			contentPanel.setChildAttached(subtitleLabel, game.nameEditable);
			if (game.isEditableGame()) {
				contentPanel.addChild(removeButton);
			}
			contentPanel.addHorizontalSpacer(24);
			if (game.playMode.isLocal() || game.nameEditable) {
				// Selecting the row by its sortIndex fires the PlayerList observer. This happens
				// only in local or name-editable games.
				contentPanel.setActionListener(new ClickListener() {
					@Override public void onClick(PointerInputEvent event, Widget sender) {
						playerList.setSelectedIndex(sortIndex);
					}
				});
			}
			this.setLayout(new VerticalStack());
			this.policyWidth = SizeRule.FROM_PARENT;
			this.policyHeight = SizeRule.FROM_CHILDREN;
			if (game.isEditableGame()) {
				seatPicker = new PlayerSetupScene(parentScene, game.availableRaces);
				seatPicker.setMode(game.playMode);
				seatPicker.setActive(true);
				seatPicker.setStyle(game.getMap().getTerrain());
				seatPicker.padding.top = gameData.buttonHeight;
				seatPicker.addRaceListener(new ModelObserver<UnitRace>() {
					@Override public void onChanged(UnitRace item) {
						// The race picked in the picker is written straight into the bound seat,
						// and the row is then laid out again.
						seatPlayer.race = item;
						layoutIfNeeded();
					}
				});
			} else {
				seatPicker = null;
			}
			this.addChild(avatar);
			this.addChild(contentPanel);
			if (game.isEditableGame()) {
				this.addChild(seatPicker);
			}
		}

		/**
		 * Builds the seat label into the shared textBuilder. Every build method resets that
		 * builder, so each result must be turned into a String before another build method runs.
		 * Inactive seats give an empty string.
		 */
		private String buildNameText(GamePlayer seat) {
			if (!seat.isActive())
				return "";
			textBuilder.reset();
			Game game = seat.game;
			// During play, seats not held by a human are framed by '━' here and '┅' at the end,
			// unless the game is on autoplay.
			if (game.isPlaying() && seat.state != PlayerType.HUMAN && !game.isAutoPlay()) {
				textBuilder.append('━');
			}
			// set when a slot description replaces the player's state label
			boolean slotTextAppended = false;
			// The current player's text is wrapped in a highlight that closeBox ends below.
			final boolean isPlaying = game.isPlaying() && seat == game.getCurrentPlayer();
			if (isPlaying) {
				textBuilder.openHighlight();
			}
			// An empty seat shows text 177 when open and text 254 otherwise. It gets a flag only
			// when it is open and its race is locked.
			if (seat.player == null) {
				if (seat.seat == GamePlayer.SlotType.OPEN && game.getMap().raceLocks.locks[seat.playerNumber].locked) {
					textBuilder.appendFlagSymbol(seat);
				}
				textBuilder.appendText(getText(seat.seat == GamePlayer.SlotType.OPEN ? 177 : 254));
				slotTextAppended = true;
			} else if (game.isEditableGame() && !seat.isBlocked() && seat.state == PlayerType.COMPUTER) {
				if (game.getMap().raceLocks.locks[seat.playerNumber].locked) {
					textBuilder.appendFlagSymbol(seat);
				}
				textBuilder.appendText("(?)").append(' ');
				slotTextAppended = true;
			} else if (!isRemovable(seat)) {
				textBuilder.appendFlagSymbol(seat);
			}
			if (seat.player != null) {
				if (game.playMode.isLocal()) {
					textBuilder.appendPlayerMarker(seat.player, '\u1400');
				}
				textBuilder.appendPlayer(seat.player);
			}
			// Java's && binds tighter than ||. So the REPLACEMENT case also needs a non-team match
			// on a map for more than two players, and the networked case needs a non-human seat or
			// the current player.
			if ((game.isFinished() || game.isPlaying()) && !slotTextAppended && !game.isAutoPlay()) {
				if (seat.state == PlayerType.GUEST
						|| seat.state == PlayerType.TEAMMATE
						|| seat.state == PlayerType.FRIEND
						|| seat.state == PlayerType.REPLACEMENT && !game.isTeamMatch() && game.getMap().playerCount > 2
						|| game.isNetworked() && !game.isLocalOrPractice()
								&& (seat.state != PlayerType.HUMAN || seat == game.getCurrentPlayer())) {
					textBuilder.append(' ').appendText(seat.state.getLabel());
				}
			}
			if (isPlaying) {
				textBuilder.closeBox();
			}
			if (game.isPlaying() && seat.state != PlayerType.HUMAN && !game.isAutoPlay()) {
				textBuilder.append('┅');
			}
			return textBuilder.toString();
		}

		private String buildTitleText(GamePlayer player) {
			if (!player.isActive())
				return "";
			textBuilder.reset();
			textBuilder.append('\u2001');
			if (game.isPlaying() && game.isTeamMatch()) {
				textBuilder.appendNumberedItem(player);
			}
			textBuilder.appendReady(player.player);
			return textBuilder.toString();
		}

		/**
		 * Refreshes the games scene and the canvas, then lays this seat list out again.
		 */
		private void refreshGameScene() {
			CalneNixCanvas canvas = UiFactory.getInstance2().canvas;
			canvas.currentGamesScene.requestRefresh();
			canvas.refreshScene();
			refreshSeat();
		}

		private void showSeatChooser() {
			// After the seat changes, the status text is rebuilt. An open or closed seat then goes
			// through a PendingRequest, and any other type goes through replaceWithBot.
			Scene scene = new SelectPlayerSeatForGameDialogScene(seatPlayer, new SelectPlayerSeatDialogScene.SeatChangeListener() {
				@Override public void onSeatChanged(int playerNumber, GamePlayer.SlotType type, int race) {
					updateStatus();
					if (type == GamePlayer.SlotType.OPEN || type == GamePlayer.SlotType.CLOSED) {
						openPlayerDialog(seatPlayer);
					} else {
						replaceWithBot();
					}
				}
			});
			SceneManager.showScene(scene);
		}

		private void showConfirmDialog() {
			// Starts a GameSyncScene server command. The scene refreshes when the command returns,
			// whether or not it succeeded.
			ServerCommand command = new GameSyncScene(game);
			command.addListener(new CommandListener() {
				@Override public void onResult(boolean success) {
					refreshGameScene();
				}
			});
			command.start();
		}

		private void replaceWithBot() {
			GamePlayer seat = this.seatPlayer;
			CommandType player = seat.player;
			int playerId;
			// A seat without a player is sent with player id 0. A message is logged if such a seat
			// is not a BOT slot, but the request still goes ahead.
			if (player == null) {
				if (seat.seat != GamePlayer.SlotType.BOT) {
					System.err.println("ERROR: Unexpected non BOT for seat when player was null");
				}
				playerId = 0;
			} else {
				playerId = player.id;
			}
			ServerCommand command = new ExitGameRequest(seatPlayer.game, seatPlayer.playerNumber, playerId);
			// When the exit request completes, the scenes refresh and then a game sync starts.
			command.addCallback(new Runnable() {
				@Override public void run() {
					refreshGameScene();
					showConfirmDialog();
				}
			});
			command.execute();
		}

		private void openPlayerDialog(GamePlayer seat) {
			ServerCommand command = new PendingRequest(seat);
			command.addCallback(new Runnable() {
				@Override public void run() {
					refreshGameScene();
				}
			});
			command.execute();
		}

		@Override protected void drawSelf(Graphics g, float x, float y) {
			// The font is the shared gameData.baseFont, so the anchor flag is set only while this
			// row draws and is then restored.
			final boolean oldReduced = font.isLogicalWidthUsedByAnchor();
			font.setLogicalWidthUsedByAnchor(true);
			super.drawSelf(g, x, y);
			font.setLogicalWidthUsedByAnchor(oldReduced);
		}

		@Override public boolean onActivate() {
			// Only finished local games select the row on activation. Returning true reports the
			// activation as handled.
			if (game.isFinished() && game.playMode.isLocal()) {
				playerList.setSelectedIndex(this.sortIndex);
				return true;
			}
			return false;
		}

		@Override public void onBeforeLayout() {
			this.setLoaded(game.isFinished());
			// userData must hold a GamePlayer, or this cast throws ClassCastException.
			this.seatPlayer = (GamePlayer) userData;

			// Configure sizing of content
			final float innerWidth = getInnerWidth();
			float margin = font.getCharWidth(' ');
			// Reserves width for the option columns by measuring a sample string.
			float optionsMenuWidth = font.getStringWidth("9999 (+99)");
			final boolean pickingSeat = game.isPrivileged();
			// The remove button is offered only to a privileged user, for an unblocked seat that
			// is occupied or held by a friend, while seats are not locked.
			final boolean removablePlayer = game.isEditableGame() && seatPlayer.player != null && pickingSeat && !seatPlayer.isBlocked()
					&& (seatPlayer.seat == GamePlayer.SlotType.OCCUPIED || seatPlayer.seat == GamePlayer.SlotType.FRIEND) && !game.isSeatLocked();

			if (game.isEditableGame()) {
				removeButton.visibleProperty.set(removablePlayer);

				// Initialize seat picker:
				final boolean visibleSetupPanel = isRemovable(seatPlayer);
				// The picker stays attached only when the seat is removable and the picker offers
				// more than one entry.
				setChildAttached(seatPicker, visibleSetupPanel && seatPicker.getCount() > 1);
				if (visibleSetupPanel) {
					// Disable background button effects and initialize panel:
					this.getChildOverlay().setSelected(false).setFocused(false);
					seatPicker.setRace(seatPlayer.race);
					// Reading the race back stores in the seat whatever race the picker actually
					// ended up holding.
					seatPlayer.race = seatPicker.getRace();
					seatPicker.setStyle(game.getMap().getTerrain());
					seatPicker.setLevel(seatPlayer.playerNumber);
					seatPicker.rebuildIconGrid();
				}
			}
			// The isDescendantOf checks make the swap happen once, when the mode changes, rather
			// than on every layout.
			if (pickingSeat && game.isEditableGame() && !seatPlayer.isBlocked() && !game.isTurnLocked()) {
				if (infoLabel.isDescendantOf(contentPanel)) {
					infoLabel.removeFromParent();
					contentPanel.insertChildAfter(statusButton, nameLabel);
				}
			} else {
				if (statusButton.isDescendantOf(contentPanel)) {
					statusButton.removeFromParent();
					contentPanel.insertChildAfter(infoLabel, nameLabel);
				}
			}
			nameLabel.setTextAndWidth(buildTitleText(seatPlayer), 0);
			// The width comes from a fixed layout width of 960. For example, with a name width of
			// 100, a margin of 10, an online game whose optionsMenuWidth is 120 and no remove
			// button, the result is 960 − 100 − 10 − 120 − 24 = 706.
			float infoWidth = 960f - nameLabel.widthProperty.getTargetValue() - margin
					- ((game.isOnline() || game.nameEditable) ? optionsMenuWidth : 0)
					- (removablePlayer ? removeButton.widthProperty.getTargetValue() : 0);
			infoWidth -= 24;
			// This centres the label. For example, with an innerWidth of 900 and the numbers
			// above, the x position is (900 − 706 − 10 − 120) / 2 = 32.
			infoLabel.xProperty.set((innerWidth - infoWidth - margin - optionsMenuWidth) / 2);
			infoLabel.widthProperty.set(infoWidth);
			if (game.state == Game.GameState.NOT_STARTED || game.state == Game.GameState.FINISHED) {
				String playerNumber = "P" + (seatPlayer.playerNumber + 1);
				// Before the game starts or after it finishes, the seat number is added, so
				// playerNumber 0 shows "P1". The width worked out above still uses the text
				// without the number.
				nameLabel.setTextAndWidth(buildTitleText(seatPlayer) + playerNumber, 0);
			}
			infoLabel.setText(buildNameText(seatPlayer));
			// Pulse the status button while a computer holds a taken seat
			if (seatPlayer == null || seatPlayer.state != PlayerType.COMPUTER || !seatPlayer.seat.isTaken()) {
				statusButton.alphaProperty.setTarget(255);
			} else if (!statusButton.alphaProperty.isAnimating()) {
				// The animation starts only if it is not already running, so repeated layouts do
				// not restart the pulse.
				statusButton.alphaProperty.startAnimation(60, 160, 1500);
			}
			statusButton.setText(infoLabel.getRawText());
			// Title and subtitle sit just right of infoLabel. Their widths drop to 0 when the game
			// flags hide them.
			titleLabel.xProperty.set(infoLabel.xProperty.getTargetValue() + infoLabel.widthProperty.getTargetValue() + margin);
			subtitleLabel.xProperty.set(infoLabel.xProperty.getTargetValue() + infoLabel.widthProperty.getTargetValue() + margin);
			titleLabel.widthProperty.set((game.isOnline()) ? optionsMenuWidth : 0);
			subtitleLabel.widthProperty.set((!game.nameEditable) ? 0 : optionsMenuWidth);
			// Title and subtitle:
			String titleText = buildSubtitleText(seatPlayer);
			if (titleText.length() > 0) {
				titleText = "\u2855 " + buildSubtitleText(seatPlayer);
			}
			String subtitleText = buildScoreText(seatPlayer);
			if (subtitleText.length() > 0) {
				subtitleText = "\u2855 " + buildScoreText(seatPlayer);
			}
			titleLabel.setText(titleText);
			subtitleLabel.setText(subtitleText);
			titleLabel.setJustify(Alignment.MAX);
			subtitleLabel.setJustify(Alignment.MAX);
		}

		/**
		 * Returns the handicap followed by '⠜' when names are editable, and an empty string
		 * otherwise.
		 */
		public String buildScoreText(GamePlayer seat) {
			textBuilder.reset();
			if (seat.game.nameEditable) {
				textBuilder.appendInt(seat.handicap).append('⠜');
			}
			return textBuilder.toString();
		}

		/**
		 * The seat's modifier is left out while the turn is locked.
		 */
		public String buildSubtitleText(GamePlayer seat) {
			textBuilder.reset();
			if (!seat.game.isTurnLocked()) {
				textBuilder.appendModifier(seat);
			}
			return textBuilder.toString();
		}

		public void updateStatus() {
			// Refreshes only the status button, using the same text that infoLabel gets during
			// layout.
			statusButton.setText(buildNameText(seatPlayer));
		}

	}

}
