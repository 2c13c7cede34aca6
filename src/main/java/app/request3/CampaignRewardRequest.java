/*
 * Claims a campaign reward for an AchievementEntry by sending its type ordinal and count as
 * command 72. After the parent's hasPayload accepts the reply, it reads the grant result, the text
 * and the coin amount. A positive amount records a stat with the negated amount and pushes a
 * coin-rain scene. An amount of zero shows a no-reward message, but only when showDialog is set.
 */
package app.request3;

import protocol.Request;
import protocol.RequestNode;
import game.scene.SceneManager;
import calnenix.scene.account.CoinRainScene;
import calnenix.scene.dialog.DialogScene;

public class CampaignRewardRequest extends AchievementsListCommand {
	private final AchievementEntry entry;
	public int coins;
	public boolean showDialog;
	public AchievementEntry.GrantResult rewardType;
	public String rewardText;

	public CampaignRewardRequest(AchievementEntry achievementEntry) {
		super((byte) 72);
		entry = achievementEntry;
	}

	@Override
	protected Request buildRequestPayload() {
		Request req = buildRequest(commandType);
		RequestNode body = addRootNode(req);
		addIntChild(body, (short) 97, entry.type.ordinal());
		addIntChild(body, (short) 160, entry.count);
		return req;
	}

	@Override
	public boolean hasPayload() {
		if (!super.hasPayload()) {
			return false;
		}
		// The attribute value is used directly as an index into GrantResult.values().
		this.rewardType = AchievementEntry.GrantResult.values()[this.xmlParser.getIntAttr((short) 72)];
		this.rewardText = this.xmlParser.getStringAttr((short) 15);
		this.coins = this.xmlParser.getIntAttr((short) 275);
		if (this.coins > 0) {
			canvas.spookyAnalyticsJSONObject.addIapStat(this.entry.type.name(), -this.coins, 1);
			SceneManager.push(new CoinRainScene(CoinRainScene.RainReward.forAmount(this.coins, 0)));
		} else if (this.coins == 0 && this.showDialog) {
			DialogScene.showMessage("No reward", "You did not receive a reward from the campaign mission because you have already received the reward");
		}
		return true;
	}
}
