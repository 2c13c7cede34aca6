/*
 * Builds the result screen after a campaign mission and records the win in settings for campaign
 * games. The title, the subtitle with the 1-based mission number and the completion text are
 * chosen from whether the game was lost. After the result animation, a logged-in win asks the
 * server for a reward and appends the coins earned to the info text. A player who is not logged in
 * is instead offered the claim dialog once. After a defeat, the close button opens a retry
 * confirmation that leads to offerNextDifficulty, which may offer a harder level before
 * recordCampaignProgress moves the game on. After a victory, it advances the mission.
 * CampaignManager.battleCount is static state shared across result scenes.
 */
package calnenix.scene.ingame;

import app.battle.CommandType;
import app.battle.Game;
import app.command.CommandListener;
import app.config.GameConfig;
import app.levels.CampaignManager;
import app.pointer.PointerInputEvent;
import app.request3.AchievementEntry;
import app.request3.CampaignRewardRequest;
import app.ai.Mission;
import app.widget.IconTextButton;

import app.input.ClickListener;

import text.StringUtils;

import ui.widget.Widget;

import game.scene.SceneManager;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.game.GameResultScene;

/**
 * Displays the results of a campaign mission.
 */
public class CampaignResultScene extends GameResultScene {
	/**
	 * True while the claim dialog still has to be offered; showUnicoinsReward clears it when
	 * pushing the dialog.
	 */
	private boolean showUnicoinReward;
	
	private int missionIndex;

	/**
	 * Does the won mission have a completion text to show?
	 */
	private boolean hasUnlockedUnit;

	/**
	 * Should the reward be requested once the result animation has finished?
	 */
	private boolean rewardPending;

	/**
	 * @param game
	 *            Currently played game.
	 * @param isGameLost
	 *            Did the player lose the game?
	 * @param index
	 *            Mission index.
	 */
	public CampaignResultScene(Game game, boolean isGameLost, int index) {
		super(game, isGameLost ? GameOutcome.DEFEAT : GameOutcome.VICTORY);
		game.getHumanPlayer().state = isGameLost ? CommandType.PlayerType.DEFEATED : CommandType.PlayerType.VICTORIOUS;

		titleText = getString(isGameLost ? 647 : 646);
		subtitleText = app.getText(isGameLost ? 464 : 465);
		// index is zero-based, so index 0 puts "1" in place of '#'.
		subtitleText = StringUtils.replaceCharWithString(subtitleText, '#', "" + (index + 1));

		// the completion text is shown only after a victory, when its text id is not negative.
		Mission mission = game.mission;
		hasUnlockedUnit = !isGameLost && mission.textIdCompletion >= 0;
		if (hasUnlockedUnit) {
			titleKey = CampaignManager.getMissionText(mission.textIdCompletion);
		} else {
			titleKey = isGameLost ? "" : getString(838);
		}
		// Extras are shown only when no completion text takes their place.
		showExtras = !hasUnlockedUnit;
		int lastLevel = CampaignManager.getMissionCount();
		// Marks the final mission: with 10 missions, index 9 gives 10 >= 10.
		boolean shouldClaimReward = index + 1 >= lastLevel;
		rewardPending = !isGameLost && canvas.isLoggedIn() && game.category.isCampaign();
		showUnicoinReward = index >= canvas.settings.getCampaignProgress() || rewardPending ? !shouldClaimReward : false;
		missionIndex = index;
		// Only the campaign's own missions move its progress: not today's challenge, an online game.
		if (!isGameLost && game.category.isCampaign()) {
			canvas.settings.recordMissionWon(index);
		}
	}

	private void showRetryConfirmation() {
		ConfirmationDialogScene dialog = new ConfirmationDialogScene(162, 640);
		dialog.okButton.setClickListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// OK closes both scenes and continues through offerNextDifficulty.
				CampaignResultScene.this.close();
				dialog.close();
				offerNextDifficulty();
			}
		});
		dialog.cancelButton.setClickListener(new ClickListener() {

			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				CampaignResultScene.this.close();
				// On EASY, offerNextDifficulty goes straight to recordCampaignProgress, because
				// its offer needs a level above EASY.
				if (game.difficultyLevel.ordinal() == Mission.Difficulty.EASY.ordinal() && game.mission.index < 10) {
					offerNextDifficulty();
				}
				canvas.goToCurrentGames();
			}
		});
		SceneManager.pushScene(dialog);
	}
	
	private void showUnicoinsReward() {
		if (showUnicoinReward) {
			// Offer a reward to the player
			AchievementEntry achievementEntry = new AchievementEntry();
			achievementEntry.type = AchievementEntry.AchievementType.CAMPAIGN_MISSION_COMPLETED;
			// count carries the zero-based mission index.
			achievementEntry.count = missionIndex;
			// Offered once: the result shows again when the offer closes, and its continue button then.
			showUnicoinReward = false;
			SceneManager.pushScene(new CampaignClaimUnicoinsDialogScene(achievementEntry));
		}
	}

	private void recordCampaignProgress() {
			// Only games above EASY count toward the offer of a harder level.
			if (game.difficultyLevel.ordinal() > Mission.Difficulty.EASY.ordinal()) {
				CampaignManager.battleCount++;
			}
			game.continueToNext();
	}

	private void offerNextDifficulty() {
		// The offer appears only above EASY after at least two counted battles; for example,
		// battleCount 2 on a medium level shows it.
		if (game.difficultyLevel.ordinal() > Mission.Difficulty.EASY.ordinal() && CampaignManager.battleCount >= 2) {
			// Offer to move to harder levels.
			String popupText = StringUtils.replaceAll(getString(686), "#", app.getText(game.difficultyLevel.next().value));
			ConfirmationDialogScene dialog = new ConfirmationDialogScene(getString(682), popupText);
			dialog.okButton.setClickListener(new ClickListener() {

				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					dialog.close();
					game.difficultyLevel = game.difficultyLevel.next();
					recordCampaignProgress();
					// Reset after recordCampaignProgress, so the increment it just made is
					// discarded and counting starts again at the new level.
					CampaignManager.battleCount = 0;
				}
			});
			dialog.cancelButton.setClickListener(new ClickListener() {
				
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					dialog.close();
					recordCampaignProgress();
				}
			});
			SceneManager.pushScene(dialog);
		} else {
			recordCampaignProgress();
		}
	}
	
	public void showUnicoinsEarned(int unicoinsEarned) {
		String rewardText = "\nYou earned # unicoins!".replaceAll("#", "" + unicoinsEarned);
		// Appended to titleKey, so each call adds one more line; 15 coins appends "\nYou earned 15
		// unicoins!".
		titleKey = titleKey + rewardText;
		infoButton.setText(titleKey);
		invalidateLayout();
	}

	public void handleContinue(Game game) {
		close();
		// The rating offer runs only for a victory with completion text and when
		// GameConfig.useHttps is set.
		if (hasUnlockedUnit && GameConfig.useHttps) {
			CampaignManager.offerRatingThenAdvance(game);
		} else {
			CampaignManager.advanceMission(game);
		}
	}
	
	@Override
	protected IconTextButton createCloseButton() {
		if (result == GameResultScene.GameOutcome.DEFEAT) {
			return app.createBackButton(this, new ClickListener() {

				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					showRetryConfirmation();
				}
			});
		} else {
			IconTextButton b = app.createPlayButton(this, new ClickListener() {
				
				@Override
				public void onClick(PointerInputEvent event, Widget widget) {
					handleContinue(game);
				}
			});
			app.setBlueToGreen(b, true);
			return b;
		}
	}
	
	@Override
	protected void finishAnimation() {
		super.finishAnimation();
		
		// request a Unicoin reward for the completed mission
		if (rewardPending) {
			AchievementEntry achievementEntry = new AchievementEntry();
			achievementEntry.type = AchievementEntry.AchievementType.CAMPAIGN_MISSION_COMPLETED;
			achievementEntry.count = missionIndex;
			CampaignRewardRequest campaignRewardRequest = new CampaignRewardRequest(achievementEntry);
			campaignRewardRequest.addListener(new CommandListener() {
				
				@Override
				public void onResult(boolean success) {
					if (success) {
						// coins is read only after the request reports success, and nothing is
						// shown for zero coins.
						int unicoinsEarned = campaignRewardRequest.coins;
						if (unicoinsEarned > 0) {
							showUnicoinsEarned(unicoinsEarned);
						}
					}
				}
			});
			campaignRewardRequest.start();
		}
		
		// A player who is not logged in cannot receive the reward directly, so the claim dialog is
		// offered instead.
		if (!canvas.isLoggedIn()) {
			showUnicoinsReward();
		}
	}
}
