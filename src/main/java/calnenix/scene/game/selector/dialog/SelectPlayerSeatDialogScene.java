/*
 * Abstract menu dialog that decides what occupies one player seat: a bot, open, closed, the local
 * player, or a named player. A named player can come from the friend list, a server list, or a
 * typed name. Subclasses supply the seat model through abstract accessors, where index -1 means
 * the seat this dialog edits and other indexes address the other seats. onEnter builds the option
 * buttons first and the name field second. Each path ends in setSeat; paths that assign a named
 * player also clear other seats held by that player, and then seatListener is notified.
 */
package calnenix.scene.game.selector.dialog;

import app.battle.TextUtil;

import app.battle.CommandType;
import app.battle.GamePlayer.SlotType;

import app.command.CommandListener;
import app.command.ServerCommand;

import app.layout.HorizontalStack;

import app.input.ClickListener;

import app.pointer.PointerInputEvent;

import app.request3.FindPlayersCommand;
import app.request3.GameListRequest;
import app.request3.PlayerSyncCommand;

import app.session.Visibility;

import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.TextConsumer;

import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import java.util.ArrayList;
import java.util.List;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.support.MenuDialogScene;
import calnenix.scene.player.SelectPlayerDialogScene;

public abstract class SelectPlayerSeatDialogScene extends MenuDialogScene {

	protected final int seatIndex;
	protected final SeatChangeListener seatListener;
	/**
	 * The focus starts on the button matching the current seat state. The name field overrides it
	 * for INVITE seats, because buildNameField runs after addSeatOptions.
	 */
	protected Widget focusTarget;
	/**
	 * These flags are read when onEnter builds the options, so they must be set before the scene
	 * is entered.
	 */
	public boolean allowGuest = true;
	public boolean allowNeutral = true;
	public boolean allowLocked = true;

	public SelectPlayerSeatDialogScene(int seatIndex, SeatChangeListener seatListener) {
		this.seatIndex = seatIndex;
		this.seatListener = seatListener;
		this.compactButtons = true;
		this.anchor = Alignment.MIN;
		title = getString(154);
	}

	private void buildNameField() {
		Widget namePanel = new Widget(new HorizontalStack(app.spaceWidth).setVerticalAnchor(Alignment.CENTER));
		final TextEditableSprite nameInput = app.createTextField();
		nameInput.setText(this.getSeatState(-1) == SlotType.INVITE ? getPlayerName(-1) : "");
		// Limits input to 16 characters.
		nameInput.setHintAndLength(getString(250), 16);
		nameInput.setOnSubmit(new TextConsumer() {
			@Override
			public void accept(String name) {
				// Null and blank names are ignored. A name the logged player already knows is
				// assigned at once. Otherwise a server search runs, and only a successful result
				// is handled; a failed search does nothing.
				if (name != null) {
					name = TextUtil.trim(name);
					if (name.length() > 0) {
						CommandType foundTarget = canvas.loggedPlayer.findPlayer(name);
						if (foundTarget != null) {
							assignPlayer(foundTarget);
						} else {
							final FindPlayersCommand command = new FindPlayersCommand(name);
							command.addListener(new CommandListener() {
								@Override
								public void onResult(boolean successful) {
									if (successful) {
										handleFoundPlayer(command);
									}
								}
							});
							command.execute();
						}
					}
				}
			}
		});
		namePanel.addChild(app.createLabel(app.getLocalizedText(250)));
		namePanel.addChild(nameInput);
		if (this.getSeatState(-1) == SlotType.INVITE) {
			focusTarget = nameInput;
		}
		contentPanel.addChild(namePanel);
	}

	private void addSeatOptions(List<SlotType> seatTypes) {
		for (final SlotType slot : seatTypes) {
			String caption = slot.getLabel();
			// FRIEND and RECENT get a trailing ellipsis because they open another dialog instead
			// of applying right away.
			if (slot == SlotType.FRIEND || slot == SlotType.RECENT) {
				caption += "...";
			}
			IconTextButton button = addIconButton(slot.code, caption, new ClickListener() {
				@Override
				public void onClick(PointerInputEvent event, Widget source) {
					close();
					applySeatOption(slot);
				}
			});
			if (slot == this.getSeatState(-1)) {
				focusTarget = button;
			}
		}
	}

	private void openFriendList() {
		// Refreshes player data from the server first, so the friend list is current; only a
		// successful sync opens the selector.
		ServerCommand command = new PlayerSyncCommand();
		command.addListener(new CommandListener() {
			@Override
			public void onResult(boolean successful) {
				if (successful) {
					openPlayerSelector(canvas.loggedPlayer.friends, true);
				}
			}
		});
		command.execute();
	}

	private void openOnlinePlayers() {
		// The entries of request.games are offered as players, with the stricter visibility filter
		// (keepVisibility false).
		final GameListRequest request = new GameListRequest();
		request.addListener(new CommandListener() {
			@Override
			public void onResult(boolean successful) {
				if (successful) {
					openPlayerSelector(request.games, false);
				}
			}
		});
		request.execute();
	}

	/**
	 * setSeat runs before clearDuplicateSeats, so the duplicate check compares against the new
	 * player's name. The listener is told only after that.
	 */
	private void assignPlayer(CommandType player) {
		setSeat(-1, SlotType.FRIEND, player);
		clearDuplicateSeats();
		notifySeatListener(SlotType.FRIEND, player);
		close();
	}

	/**
	 * Options in order: RECENT and FRIEND always. BOT unless guests are disallowed or the current
	 * player is a CPU. OPEN and CLOSED unless disallowed or already the seat's state. YOU only
	 * when canAddOpenSeat allows it.
	 */
	private List<SlotType> buildSeatOptions() {
		List<SlotType> result = new ArrayList<>();
		result.add(SlotType.RECENT);
		result.add(SlotType.FRIEND);
		if (allowGuest && !(this.getCurrentPlayer() != null && this.getCurrentPlayer().isCpu())) {
			result.add(SlotType.BOT);
		}
		if (allowNeutral && this.getSeatState(-1) != SlotType.OPEN) {
			result.add(SlotType.OPEN);
		}
		if (allowLocked && this.getSeatState(-1) != SlotType.CLOSED) {
			result.add(SlotType.CLOSED);
		}
		if (canAddOpenSeat()) {
			result.add(SlotType.YOU);
		}
		return result;
	}

	private void notifySeatListener(SlotType slot, CommandType player) {
		if (this.seatListener != null) {
			// Passes the given player's id, or -1 when there is no player.
			this.seatListener.onSeatChanged(seatIndex, slot, player == null ? -1 : player.id);
		}
	}

	// frees other seats taken by the same player as this seat
	private void clearDuplicateSeats() {
		if (!this.getSeatState(-1).isTaken()) {
			return;
		}
		String ownName = this.getCurrentPlayer().name.toLowerCase();
		// Starts at 1, so seat 0 is never cleared. Names match case-insensitively: if this seat
		// now holds "Ann" and seat 3 holds "ann", seat 3 becomes OPEN with no player.
		for (int i = 1; i < this.getSeatCount(); i++) {
			if (i != seatIndex) {
				if (this.getSeatState(i).isTaken()) {
					if (ownName.equals(this.getPlayerName(i).toLowerCase())) {
						setSeat(i, SlotType.OPEN, null);
					}
				}
			}
		}
	}

	private void handleFoundPlayer(FindPlayersCommand command) {
		CommandType foundTarget = command.exactMatch;
		// An exact match is used directly only when it is visible to all. Otherwise the partial
		// matches visible to all are offered in a picker. Message 1601 is shown only when the
		// search found nobody at all.
		if (foundTarget != null && foundTarget.visibility == Visibility.ALL) {
			assignPlayer(foundTarget);
		} else {
			if (command.foundPlayers.size() > 0) {
				// Walking backwards keeps remove(i) from shifting entries not yet checked.
				for (int i = command.foundPlayers.size() - 1; i >= 0; i--) {
					if (command.foundPlayers.get(i).visibility != Visibility.ALL) {
						command.foundPlayers.remove(i);
					}
				}
				final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(command.foundPlayers, null);
				dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {
					@Override
					public void onChanged(CommandType playerData) {
						// Null selections are ignored. A real pick closes the picker and assigns
						// the player.
						if (playerData != null) {
							dialog.close();
							assignPlayer(playerData);
						}
					}
				});
				SceneManager.pushScene(dialog);
			} else {
				DialogScene.showMessage(getString(1601));
			}
		}
	}

	private void applySeatOption(SlotType slot) {
		if (slot == SlotType.FRIEND) {
			openFriendList();
		} else if (slot == SlotType.RECENT) {
			openOnlinePlayers();
		} else if (this.getSeatState(-1) != slot) {
			CommandType oldPlayer = this.getCurrentPlayer();
			this.setSeat(-1, slot, null);
			notifySeatListener(slot, oldPlayer);
		}
	}

	private void openPlayerSelector(List<CommandType> playerList, boolean keepVisibility) {
		// Filters a copy, so the server or friend list itself is not changed.
		ArrayList<CommandType> clean = new ArrayList<CommandType>(playerList);
		for (int i = clean.size() - 1; i >= 0; i--) {
			// Friend lists drop players visible to no one. Other lists also drop players visible
			// only to friends. Only one of the two checks can match for a given call, so each
			// index is removed at most once.
			if (keepVisibility && clean.get(i).visibility == Visibility.NO_ONE) {
				clean.remove(i);
			}
			if (!keepVisibility && (clean.get(i).visibility == Visibility.NO_ONE
					|| clean.get(i).visibility == Visibility.ONLY_FRIENDS)) {
				clean.remove(i);
			}
		}
		final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(clean, this.getCurrentPlayer());
		dialog.showAddFriend = keepVisibility;
		dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {
			@Override
			public void onChanged(CommandType playerData) {
				if (playerData != null) {
					dialog.close();
					// Same steps as assignPlayer without close(), because this dialog already
					// closed when the option button was clicked.
					setSeat(-1, SlotType.FRIEND, playerData);
					clearDuplicateSeats();
					notifySeatListener(SlotType.FRIEND, playerData);
				}
			}
		});
		SceneManager.pushScene(dialog);
	}

	@Override
	public Widget getPreferredNode() {
		return focusTarget;
	}

	protected boolean canAddOpenSeat() {
		// YOU is offered only for a seat other than 0 that the subclass reports as editable and
		// that is currently OCCUPIED.
		if (seatIndex == 0) {
			return false;
		}
		if (!isSeatEditable()) {
			return false;
		}
		return this.getSeatState(-1) == SlotType.OCCUPIED;
	}

	protected abstract int getSeatCount();

	protected abstract CommandType getCurrentPlayer();

	protected abstract String getPlayerName(int seatIndex);

	protected abstract SlotType getSeatState(int seatIndex);

	protected abstract boolean isSeatEditable();

	protected abstract void setSeat(int seatIndex, SlotType slot, CommandType player);

	@Override
	public void onEnter() {
		super.onEnter();
		addSeatOptions(buildSeatOptions());
		buildNameField();
	}

	public interface SeatChangeListener {

		public void onSeatChanged(int seatIndex, SlotType slot, int previousPlayerId);

	}

}
