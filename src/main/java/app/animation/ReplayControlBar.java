/*
 * Builds a horizontal bar of replay buttons over the game scene and turns their clicks into calls
 * on the game's ReplayController. Most navigation pauses or restarts the controller, then runs it
 * until a StopCondition built from the current round, position in turn and step index fires, and
 * shows a toast with the turn label. The set of buttons depends on the controller's mode. Full
 * replays get reset, speed, step, play, turn and menu buttons, while other modes get stop, speed,
 * step, play and close buttons. In backward mode, several actions need session flag 256 and
 * otherwise show the subscription banner.
 */
package app.animation;

import action.ReplayController;
import action.ReplayController.ReplayMode;
import action.ReplayController.StopCondition;
import app.battle.Game;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.input.ClickListener;
import scene.LabelActor;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.game.ui.InReplayPauseMenuScene;
import calnenix.game.ui.ReplaySpeedDialogScene;
import calnenix.game.ui.Toast;
import calnenix.maps.editor.sprite.MapEditorPanel;

/**
 * Control bar for stepping through the animation or replay of a game.
 */
public class ReplayControlBar extends MapEditorPanel {

	private IconTextButton stopButton;
	private IconTextButton closeButton;
	private IconTextButton resetButton;
	private IconTextButton speedButton;
	private IconTextButton forwardButton;
	private IconTextButton backwardButton;
	private IconTextButton playPauseButton;
	private IconTextButton currentTurnButton;
	private IconTextButton previousTurnButton;
	private IconTextButton menuButton;

	/** Current game being replayed/animated. */
	private final Game game;

	/**
	 * Same object as game.playback; the bar reads its mode, step index and pause state and drives
	 * it directly.
	 */
	private final ReplayController replay;

	public ReplayControlBar(Game game) {
		super(game.scene, 0x80);
		this.game = game;
		this.replay = game.playback;

		// Buttons must exist before initLayout runs, because initLayout adds them as children.
		createButtons();
		initLayout();

		getMainOverlay().alphaProperty.setAlpha(0x80);

		// The bar shows and hides together with the game scene.
		visibleProperty.bind(game.scene.visibleFlag);
	}

	private IconTextButton createCloseButton() {
		// The close button reuses the stop button's click behaviour and differs only in its icon.
		IconTextButton button = createStopButton();
		button.setIconColor(app.iconSheet.getFrame(103));
		return button;
	}

	private IconTextButton createButton(int id, ClickListener l) {
		return app.createIconButton(game.scene, id, l);
	}

	private void createButtons() {
		stopButton = createStopButton();
		closeButton = createCloseButton();
		resetButton = createResetButton();
		speedButton = createButton(176, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				SceneManager.push(new ReplaySpeedDialogScene(game));
			}
		});
		menuButton = createButton(115, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				SceneManager.push(new InReplayPauseMenuScene(game));
			}
		});

		// Created without a listener so toggle mode can be set first; the listener is attached
		// just below.
		playPauseButton = createButton(91, null);
		playPauseButton.setToggleMode(true);
		playPauseButton.setClickListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// In backward mode, toggling play needs flag 256 on the logged player; without it
				// only the banner appears and the pause state is left as is.
				if (replay.mode == ReplayMode.BACKWARD
						&& !UiFactory.getSession().loggedPlayer.hasFlag(256L)) {
					app.showSubscriptionBanner();
				} else {
					skipToEnd();
				}
			}
		});
		previousTurnButton = createButton(96, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				goToPreviousTurn();
			}
		});
		currentTurnButton = createButton(97, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				jumpToCurrentTurn();
			}
		});

		forwardButton = createButton(95, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// In backward mode a forward step goes through stepForwardToEnd, which only shows
				// the label when the replay is already at its end.
				if (replay.mode == ReplayMode.BACKWARD) {
					if (UiFactory.getSession().loggedPlayer.hasFlag(256L)) {
						stepForwardToEnd();
					} else {
						app.showSubscriptionBanner();
					}
				} else {
					stepForward();
				}
			}
		});
		backwardButton = createButton(94, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// In backward mode this button rewinds through rewindOneStep rather than replaying
				// from the start as stepBackward does.
				if (replay.mode == ReplayMode.BACKWARD) {
					if (UiFactory.getSession().loggedPlayer.hasFlag(256L)) {
						rewindOneStep();
					} else {
						app.showSubscriptionBanner();
					}
				} else {
					stepBackward();
				}
			}
		});
	}

	private IconTextButton createResetButton() {
		return app.createToolButton(game.scene, 78, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// Shows the toast first, then restarts the controller from the beginning.
				Toast.show(app.getString(230));
				replay.restart();
			}
		});
	}

	private IconTextButton createStopButton() {
		return app.createToolButton(game.scene, 97, new ClickListener() {

			@Override
			public void onClick(PointerInputEvent e, Widget w) {
				// On a human turn, steps are skipped and the game ticked until it finishes or a
				// non-human turn comes up, so a run of human turns is passed in one click.
				// Otherwise a single step is skipped. In both cases finish() runs afterwards.
				if (game.isCurrentTurnHuman()) {
					do {
						game.playback.skipStep();

						game.tick();

						// stop as soon as game is finished:
					} while (!game.isFinished() && game.isCurrentTurnHuman());
				} else {
					game.playback.skipStep();
				}
				game.playback.finish();
			}
		});
	}

	/**
	 * Runs the replay until the round it was started in is reached.
	 */
	private void jumpToCurrentTurn() {
		// The round is captured now, so the condition compares later rounds against this fixed
		// value.
		final int turn = game.round;
		StopCondition s = new StopCondition() {

			@Override
			public boolean shouldStop() {
				return game.round == turn;
			}
		};
		replay.runUntil(s);
		Toast.show(getTurnLabel() + " " + app.getString(176));
	}

	private void updatePlayButtonIcon() {
		// The pause state is refreshed before it is read, so the icon and toast match it: paused
		// gives icon 98 and string 715, running gives icon 91 and string 372.
		replay.updatePauseState();
		boolean paused = replay.paused;
		int iconId = paused ? 98 : 91;
		String msg = app.getString(paused ? 715 : 372);
		Toast.show(msg);
		playPauseButton.setIconColor(UiFactory.getInstance().iconSheet.getFrame(iconId));
	}

	@Override
	protected void initLayout() {
		super.initLayout();

		// On wider screens extra space is added at both ends of the bar, matching the block at the
		// end of this method.
		if (SceneManager.getInstance().isScreenWider()) {
			addSpace(UiFactory.extraOffsetX);
		}

		// Order of addChild calls is the left-to-right order of the buttons, with a filler between
		// each pair.
		if (replay.mode == ReplayMode.FULL_REPLAY) {
			addChild(resetButton);
			addFiller();
			addChild(speedButton);
			addFiller();
			addChild(backwardButton);
			addFiller();
			addChild(forwardButton);
			addFiller();
			addChild(playPauseButton);
			addFiller();
			addChild(previousTurnButton);
			addFiller();
			addChild(currentTurnButton);
			addFiller();
			addChild(menuButton);
		} else {
			LabelActor eyeIcon;
			addChild(stopButton);
			app.setButtonActive(stopButton, true);
			addFiller();
			addChild(speedButton);
			addFiller();
			addChild(app.createLightBox());
			addFiller();
			eyeIcon = new LabelActor(app.iconSheet.getFrame(423));
			addChild(eyeIcon);
			addFiller();

			addChild(backwardButton);
			addFiller();
			addChild(playPauseButton);
			addFiller();
			addChild(forwardButton);
			addFiller();
			addChild(closeButton);

		}

		if (SceneManager.getInstance().isScreenWider()) {
			addSpace(UiFactory.extraOffsetX);
		}
	}

	/**
	 * @return Turn number and position.
	 */
	public String getTurnLabel() {
		// The step index is zero-based and is shown one-based, so round 3 at step index 0 reads
		// "3.1".
		return game.round + "." + (replay.getStepIndex() + 1);
	}

	public void stepForward() {
		// Pausing first stops the replay from advancing by itself while the step runs.
		prepareStep();

		final Game game = this.game;
		final short position = game.positionInTurn;
		final int turn = game.round;
		final int index = replay.getStepIndex();

		// The condition holds while round, position and step index all equal the values captured
		// above.
		StopCondition s = new StopCondition() {

			@Override
			public boolean shouldStop() {
				return game.positionInTurn == position && game.round == turn
						&& replay.getStepIndex() == index;
			}
		};

		replay.runUntil(s);
		Toast.show(getTurnLabel() + " " + app.getString(176));
	}

	public void stepForwardToEnd() {
		if (replay.isAtEnd()) {
			Toast.show(getTurnLabel() + " " + app.getString(176));
		} else {
			stepForward();
		}
	}

	public void prepareStep() {
		replay.pause();
		updatePlayButtonIcon();
	}

	/**
	 * Stop when previous turn is reached.
	 */
	public void goToPreviousTurn() {
		final int round = game.round;
		// The target is one below the current round, so round 5 gives 4 and the run stops once the
		// round drops below 4; round 0 gives a target of 1.
		final int targetTurn = round > 0 ? round - 1 : 1;
		final StopCondition s = new StopCondition() {

			@Override
			public boolean shouldStop() {
				return game.round < targetTurn;
			}
		};

		// Restarting first means the run replays forward from the start rather than from the
		// current point.
		replay.restart();
		replay.runUntil(s);
		Toast.show(getTurnLabel() + " " + app.getString(175));
	}

	public void stepBackward() {
		prepareStep();
		Toast.show(getTurnLabel() + " " + app.getString(175));

		StopCondition s;

		// At round 1, position 0, step 0 nothing moves; the toast above has already been shown.
		if (game.round == 1 && game.positionInTurn == 0 && replay.getStepIndex() == 0) {
			// do nothing if at the very beginning:
			return;
		}

		if (replay.getStepIndex() == 0) {

			// The previous player position wraps around. With 4 players, position 0 gives 3, and
			// because 0 <= 3 the round drops by one. Position 2 gives 1 in the same round.
			final int targetPosition = (game.positionInTurn - 1 + game.players.length) % game.players.length;
			final int targetRound = game.positionInTurn <= targetPosition ? game.round - 1 : game.round;

			s = new StopCondition() {

				@Override
				public boolean shouldStop() {
					// Target is the last step of the previous position; the condition is true
					// whenever the position, round or step index differs from it.
					return game.positionInTurn != targetPosition || game.round != targetRound
							|| replay.getStepIndex() != replay.getLastStepIndex();
				}
			};

			replay.restart();
			replay.runUntil(s);
		} else {
			final short targetPosition = game.positionInTurn;
			final int targetRound = game.round;
			// Otherwise the target is one step earlier in the same position and round, e.g. step
			// index 4 gives 3.
			final int targetStep = replay.getStepIndex() - 1;

			s = new StopCondition() {

				@Override
				public boolean shouldStop() {
					return game.positionInTurn != targetPosition || game.round != targetRound
							|| replay.getStepIndex() != targetStep;
				}
			};

			replay.restart();
			replay.runUntil(s);
		}
	}

	public void rewindOneStep() {
		prepareStep();
		Toast.show(getTurnLabel() + " " + app.getString(175));

		StopCondition s;

		if (game.round == 1 && game.positionInTurn == 0 && replay.getStepIndex() == 0) {
			// do nothing if at the very beginning:
			return;
		}

		// At step 0 of any position other than the very first, rewinding returns without moving.
		if (replay.getStepIndex() == 0) {
			return;
		}

		final short targetPosition = game.positionInTurn;
		final int targetRound = game.round;
		final int targetStep = replay.getStepIndex() - 1;

		s = new StopCondition() {

			@Override
			public boolean shouldStop() {
				return game.positionInTurn != targetPosition || game.round != targetRound
						|| replay.getStepIndex() != targetStep;
			}
		};

		// Same skip loop as the stop button: consecutive human turns are skipped until the game
		// finishes or a non-human turn comes up.
		if (game.isCurrentTurnHuman()) {
			do {
				game.playback.skipStep();

				game.tick();

				// stop as soon as game is finished:
			} while (!game.isFinished() && game.isCurrentTurnHuman());
		} else {
			game.playback.skipStep();
		}
		game.tick();

		// The controller is switched to BACKWARD mode and ticked once more before the run towards
		// the target step.
		game.playback.setMode(ReplayMode.BACKWARD);
		game.tick();

		replay.runUntil(s);
	}

	public void skipToEnd() {
		// After the pause state flips, updatePlayButtonIcon syncs the icon and toast with it.
		replay.togglePause();
		updatePlayButtonIcon();
	}

}
