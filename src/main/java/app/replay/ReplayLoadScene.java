/*
 * Requests a game's replay from the server and loads it into the game's playback controller.
 * buildRequestPayload names the game and, when set, a replay id and a backward flag. hasPayload
 * then runs advanceReplay, which parses the response into batches of Actions through
 * readReplayCommands, readCommandBatch and readReplayCommand. It then rewinds, restarts the full
 * replay or opens the game scene. All parsing shares the inherited xmlParser, so each reader
 * continues from where the previous one stopped. handleFailure clears the playback ready flag and
 * reports the error.
 */
package app.replay;

import java.util.ArrayList;

import action.Action;
import action.ReplayController;

import app.battle.Game;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.WarUnit;
import app.command.ServerCommand;
import app.network.requests.GameListResponse;
import app.valratro.MarkupReader;

import protocol.Request;
import protocol.RequestNode;
import calnenix.scene.dialog.DialogScene;

/**
 * Command task that fetches replay data from the server and starts playback.
 */
public class ReplayLoadScene extends ServerCommand {

	private final Game game;
	private final boolean startBackward;
	/**
	 * Replay id to request. A value of -1 leaves it out of the request.
	 */
	private final long gameId;

	public ReplayLoadScene(final Game game, final long gameId, final boolean startBackward) {
		super((byte) 29);
		this.game = game;
		this.startBackward = startBackward;
		this.sceneMode = 351;
		this.gameId = gameId;
	}

	/**
	 * Reads a replay action from the XML reader and returns a populated Action object,
	 * or null if the document ends first.
	 */
	private Action readReplayCommand(final MarkupReader markupReader) {
		final Action replayCmd = new Action(Action.ActionOrigin.REPLAY);

		// The attribute is narrowed to a byte before it is stored as a short position, so values
		// above 127 wrap: 200 becomes -56.
		final byte cmdId = (byte) markupReader.getIntAttr((short) 143);
		replayCmd.type = Action.ActionType.fromOrdinal(markupReader.getIntAttr((short) 3));
		replayCmd.position = (short) cmdId;

		if (replayCmd.type == Action.ActionType.REPLAY_BASE_CAPTURED) {
			// Only base-capture actions read this owner attribute.
			replayCmd.savedOwner = (byte) markupReader.getIntAttr((short) 33);
		}

		// Reads events until this action's closing tag. Tags that match none of the cases are
		// skipped.
		while (true) {
			final int eventType = markupReader.nextEvent();
			if (markupReader.isTagEnd(eventType, (short) 194)) {
				break;
			}
			if (markupReader.matchesTag(eventType, (short) 164)) {
				final short posX = (short) markupReader.getIntAttr((short) 23);
				final short posY = (short) markupReader.getIntAttr((short) 24);
				// Here the inversion flag means the attribute's value is nonzero. In the
				// affected-unit tag below, it means the attribute is merely present.
				final boolean isInverted = markupReader.getIntAttr((short) 25) != 0;
				replayCmd.from = HexPosition.ofFlagged(posX, posY, isInverted);
			}
			else if (markupReader.matchesTag(eventType, (short) 116)) {
				final short posX = (short) markupReader.getIntAttr((short) 23);
				final short posY = (short) markupReader.getIntAttr((short) 24);
				final boolean isInverted = markupReader.getIntAttr((short) 25) != 0;
				replayCmd.to = HexPosition.ofFlagged(posX, posY, isInverted);
			}
			else if (markupReader.matchesTag(eventType, (short) 71)) {
				// nextInt reads the element's numeric content, which is then narrowed to a short.
				replayCmd.damageToAttacker = (short) markupReader.nextInt();
			}
			else if (markupReader.matchesTag(eventType, (short) 132)) {
				replayCmd.damageToDefender = (short) markupReader.nextInt();
			}
			else if (markupReader.matchesTag(eventType, (short) 152)) {
				replayCmd.unitId = (short) markupReader.nextInt();
			}
			else if (markupReader.matchesTag(eventType, (short) 31)) {
				final short posX = (short) markupReader.getIntAttr((short) 23);
				final short posY = (short) markupReader.getIntAttr((short) 24);
				final boolean isInverted = markupReader.hasAttr((short) 25);

				// For these two abilities the tag records only a position. For every other action
				// type it carries a full unit snapshot.
				if (replayCmd.type == Action.ActionType.ABILITY_DELIVER_PLAGUE || replayCmd.type == Action.ActionType.ABILITY_DETONATE_EMP) {
					replayCmd.addAffectedCoord(game, HexPosition.ofFlagged(posX, posY, isInverted));
				}
				else {
					// Reconstruct a WarUnit from the replay data
					final int unitId = markupReader.getIntAttr((short) 152);
					final int trackingId = markupReader.getIntAttr((short) 34);
					final WarUnit replayUnit = new WarUnit(this.game, (short) unitId, (short) trackingId, HexPosition.ofFlagged(posX, posY, isInverted), false);

					// Health, veterancy, capture countdown and the cooldown counters come from
					// attributes. Plague infection is true when its attribute is present.
					replayUnit.setHealth((short) markupReader.getIntAttr((short) 35));
					replayUnit.setVeterancyPoints((short) markupReader.getIntAttr((short) 44));
					replayUnit.setCapturingCountdown(this.game, (byte) markupReader.getIntAttr((short) 42));
					replayUnit.teleportCooldown = (byte) markupReader.getIntAttr((short) 36);
					replayUnit.teleportRecharging = (byte) markupReader.getIntAttr((short) 37);
					replayUnit.plagueInfected = markupReader.hasAttr((short) 41);
					replayUnit.empAffected = (byte) markupReader.getIntAttr((short) 39);
					replayUnit.empRecharging = (byte) markupReader.getIntAttr((short) 38);
					replayUnit.uvRecharging = (byte) markupReader.getIntAttr((short) 40);

					replayCmd.addAffectedUnitRecord(this.game, replayUnit);
				}
			}
			else if (eventType == 1) {
				return null;
			}
		}

		return replayCmd;
	}

	/**
	 * Processes the replay response: reads all replay commands
	 * and prepares the replay controller for playback.
	 */
	private boolean advanceReplay() {
		// When playback is not in full replay and canShowHelp is false, nothing is parsed and the
		// method still returns true.
		if ((this.game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) || this.game.canShowHelp()) {
			// Playback is stopped before any new batches are added.
			this.game.playback.stop();

			if (!readReplayCommands()) {
				return false;
			}

			if (this.startBackward) {
				// A backward start sets skipping and switches mode without starting playback.
				this.game.playback.skipping = true;
				this.game.playback.switchMode(ReplayController.ReplayMode.BACKWARD);
			}
			else {
				this.game.playback.ready = false;
				if (this.game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
					// The game plays from its first seat's turn, with the credits it started with.
					this.game.playback.switchMode(ReplayController.ReplayMode.FULL_REPLAY);
					this.game.playback.start();
					// Right after starting, playback is stopped again when the logged player's
					// seat is active in an unfinished game.
					if (this.game.getPlayerById(canvas.loggedPlayer.id).isActive() && !this.game.finished) {
						this.game.playback.stop();
					}
				}
				else {
					// Outside full replay, the game scene is created from the loaded game instead
					// of starting playback.
					MissionLauncher.createSceneFromGame(this.game);
				}
			}
		}
		return true;
	}

	/**
	 * Reads all replay commands from the XML response and configures the game turn data.
	 */
	private boolean readReplayCommands() {
		// Parsing starts on the raw response body. If skipToTagAt fails, nothing is read and false
		// is returned.
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}

		// success becomes true only on the closing root tag. A sub-reader failure, or the document
		// ending first, leaves it false, though batches already read stay in playback.
		boolean success = false;
		while (!xmlParser.isDocEnd()) {
			final int tagId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(tagId, (short) 148)) {
				// The same tag serves as the batch's start and end marker.
				if (!readCommandBatch((short) 148)) {
					break;
				}
			}
			else if (xmlParser.matchesTag(tagId, (short) 48)) {
				GameStateReader.readRoundUpdate(xmlParser, this.game);
				final int updatedRound = xmlParser.getIntAttr((short) 194);
				// lastStepTime keeps the largest round seen. If it is 5, an update of 7 raises it
				// to 7, while an update of 3 leaves it at 5.
				if (this.game.playback.lastStepTime < updatedRound) {
					this.game.playback.lastStepTime = updatedRound;
				}
				if (this.game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
					// In full replay the step time is reset to -1 after the update above and ready
					// is set. The current round is saved in lastRound before round returns to 1.
					this.game.playback.lastStepTime = -1;
					this.game.playback.ready = true;
					this.game.lastRound = this.game.round;
					// The whole game plays again from its first round.
					this.game.round = 1;
				}
			}
			else if (xmlParser.matchesTag(tagId, (short) 59)) {
				if (!GameStateReader.readSlotInfo(xmlParser, this.game)) {
					break;
				}
			}
			else if (xmlParser.matchesTag(tagId, (short) 251)) {
				if (!GameListResponse.readSlots(xmlParser, (short) 251, this.game)) {
					break;
				}
			}
			else if (xmlParser.isTagEnd(tagId, (short) 0)) {
				success = true;
				break;
			}
		}
		return success;
	}

	/**
	 * Reads a batch of replay actions for a single turn section.
	 * Parses all ACTION elements within the given end tag and passes them to the replay controller if successful.
	 */
	private boolean readCommandBatch(short endTag) {
		// Actions are collected locally and reach playback only when the closing tag is found, so
		// a batch that is cut short adds nothing.
		final ArrayList<Action> actionList = new ArrayList<Action>();
		boolean success = false;

		while (!xmlParser.isDocEnd()) {
			final int tagId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(tagId, (short) 194)) {
				final Action replayCmd = readReplayCommand(xmlParser);
				// null means the document ended inside an action, so the batch fails.
				if (replayCmd == null) {
					break;
				}
				actionList.add(replayCmd);
			}
			else if (xmlParser.isTagEnd(tagId, endTag)) {
				success = true;
				break;
			}
		}

		if (success) {
			// The whole batch is added between beginBatch and endBatch.
			this.game.playback.beginBatch();
			this.game.playback.addActions(actionList);
			this.game.playback.endBatch();
		}
		return success;
	}

	@Override
	protected Request buildRequestPayload() {
		final Request request = buildRequest(commandType);
		final RequestNode requestNode = addRootNode(request);
		// The game's own id is always sent; it is separate from the replay id held in the gameId
		// field.
		addLongChild(requestNode, (short) 13, this.game.gameId);

		// Example: gameId -1 with startBackward false sends only the game's id. gameId 42 with
		// startBackward true adds a replay node holding both 42 and a flag of 1.
		if ((this.gameId != -1L) || this.startBackward) {
			final RequestNode replayNode = addChildNode(requestNode, (short) 194);
			if (this.gameId != -1L) {
				addLongChild(replayNode, (short) 3, this.gameId);
			}
			if (this.startBackward) {
				addIntChild(replayNode, (short) 213, 1);
			}
		}

		return request;
	}

	@Override
	public void handleFailure() {
		if (this.game.canShowHelp()) {
			// Failures are handled only while canShowHelp is true. Playback is then marked not
			// ready, and the message is shown unless the session has expired.
			this.game.playback.ready = false;
			final String errorMsg = getErrorMessage();
			if (!canvas.sessionExpired) {
				DialogScene.showMessage(errorMsg);
			}
		}
	}

	@Override
	public boolean hasPayload() {
		// Returns advanceReplay's result, including false when parsing fails.
		return advanceReplay();
	}
}
