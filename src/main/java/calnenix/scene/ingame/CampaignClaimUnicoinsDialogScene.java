/*
 * Shows a dialog offering a campaign reward that can be claimed only within five minutes of the
 * dialog being initialised. onInit records the start time and adds a button. On every update the
 * button's label is rebuilt with the remaining time from formatTimeLeft, drawn in the timer
 * colour. Clicking the button registers one ClaimRewardHandler for two server command codes and
 * pushes the login scene. When such a command arrives, the handler starts the reward request only
 * if the limit has not passed. startTimeMillis is shared by the countdown and the handler, so
 * onInit must run before update.
 */
package calnenix.scene.ingame;

import app.command.CommandHandler;
import app.command.ServerCommand;
import app.pointer.PointerInputEvent;
import app.request3.AchievementEntry;
import app.request3.CampaignRewardRequest;
import app.ui3.UiFactory;
import app.widget.IconTextButton;

import anim.ColorUtil;

import game.scene.SceneManager;

import java.util.concurrent.TimeUnit;

import app.input.ClickListener;

import ui.widget.Widget;

import calnenix.scene.account.LoginScene;
import calnenix.scene.dialog.DialogScene;

public class CampaignClaimUnicoinsDialogScene extends DialogScene {

	private static final int timerColor = ColorUtil.argb(255, 255, 100, 8);
	/**
	 * Duration (in milliseconds) during which the player can still claim the reward.
	 */
	private static final long claimTimeLimitMillis = TimeUnit.MINUTES.toMillis(5);
	private long startTimeMillis;

	private IconTextButton timerLabel;
	private AchievementEntry reward;

	public CampaignClaimUnicoinsDialogScene(AchievementEntry reward) {
		super("You just earned some Uni-coins!", "You earned # Uni-coins. You have a limited time to login or create your account to receive your reward.".replaceFirst("#", "15"));
		this.reward = reward;
	}
	
	/**
	 * @return the remaining time in M:SS format.
	 */
	public String formatTimeLeft() {
		// Remaining time is the limit minus the time elapsed since onInit; for example, 90 s
		// elapsed gives 300000 - 90000 = 210000 ms, which is 210 s and is shown as "3:30".
		long t = claimTimeLimitMillis - (System.currentTimeMillis() - startTimeMillis);
		int timeLeftSeconds = (int) (t / 1000);
		// Once the limit has passed, t is negative, so the display is clamped to "0:00" instead of
		// showing a negative time.
		if (timeLeftSeconds < 0) {
			timeLeftSeconds = 0;
		}
		StringBuilder sb = new StringBuilder();

		// output minutes
		long l = TimeUnit.MINUTES.toSeconds(1);
		// With 60 seconds per minute, 125 s gives minutes 2 and a remainder of 5, which the
		// padding below turns into "2:05".
		long minutes = timeLeftSeconds / l;
		timeLeftSeconds %= l;
		sb.append(minutes).append(":");

		// output seconds
		if (timeLeftSeconds < 10) {
			sb.append("0");
		}
		sb.append(timeLeftSeconds);
		return sb.toString().trim();
	}
	
	@Override
	public void update(int deltaMillis) {
		super.update(deltaMillis);
		String s = formatTimeLeft();
		// The shared builder is reused every frame, so it is reset to keep the text from growing
		// on each update.
		textBuilder.reset();
		textBuilder.appendText(app.getText(164));
		textBuilder.appendChar(' ');
		textBuilder.append('\u250f');
		textBuilder.appendWide(timerColor);
		textBuilder.appendText(s);
		textBuilder.appendChar('\u2511');
		timerLabel.setText(textBuilder.toString());
	}

	@Override
	protected void onInit() {
		super.onInit();
		UiFactory factory = app;
		timerLabel = factory.createSizedButton(this, factory.getText(164), new ClickListener() {
			
			@Override
			public void onClick(PointerInputEvent event, Widget widget) {
				// claim the reward once the player has logged in or registered
				ClaimRewardHandler claimRewardHandler = new ClaimRewardHandler();
				// The same handler serves both codes; if both commands arrive within the limit, a
				// reward request is started for each.
				ServerCommand.registerHandler((byte) 20, claimRewardHandler);
				ServerCommand.registerHandler((byte) 78, claimRewardHandler);
				SceneManager.pushScene(new LoginScene());
			}
		});
		app.setBlueToGreen(timerLabel, true);
		
		// The countdown starts here rather than in the constructor, so the five minutes run from
		// when the dialog is initialised.
		startTimeMillis = System.currentTimeMillis();

		dialogPanel.getContent().addChild(timerLabel);
		dialogPanel.getContent().addVerticalSpacer(app.halfLineHeight);
	}
	
	class ClaimRewardHandler implements CommandHandler {

		@Override
		public boolean handle(ServerCommand serverCommand, boolean dispatchImmediately) {
			long deltaMillis = System.currentTimeMillis() - startTimeMillis;
			// The boundary is inclusive: a command arriving exactly 300000 ms after the start
			// still claims the reward. The handler returns true whether or not it claims.
			if (deltaMillis <= claimTimeLimitMillis) {
				CampaignRewardRequest campaignRewardRequest = new CampaignRewardRequest(reward);
				campaignRewardRequest.showDialog = true;
				campaignRewardRequest.start();
			}
			return true;
		}

	}
}
