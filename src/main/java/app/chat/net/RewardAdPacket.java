/*
 * Sends a chat message under command 25 and reads back the chat messages in the reply. One
 * constructor takes a ChatRoom. The other takes a Game opponent plus a message type, and it also
 * scans the text for ad markers straight away, opening the matching rewarded dialog or
 * interstitial. The payload uses the opponent when set and the room otherwise, for both the game
 * id and the last sync or message id. Each tag 12 message in the reply goes to ChatProtocolHelper
 * with the same opponent and room, and the channels are then cleared.
 */
package app.chat.net;

import app.battle.Game;
import app.chat.ChatRoom;
import app.command.ServerCommand;
import app.render.AppInstance;
import app.shop2.ItemType;
import game.scene.SceneManager;
import ads.AdsHandler;
import calnenix.AdManager;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.ChatItem;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.RewardedAdDialogScene;
import protocol.RequestNode;
import protocol.Request;
public class RewardAdPacket extends ServerCommand {

	private final ChatRoom room;
	private final PrivateMessage chatMessage;
	private final byte messageType;

	private final Game opponent;

	public RewardAdPacket(ChatRoom room, PrivateMessage chatMessage) {
		super((byte) 25);
		setInteractive(false);
		opponent = null;
		this.room = room;
		this.chatMessage = chatMessage;
		// -1 means no message type, so buildRequestPayload then leaves out tag 211.
		messageType = -1;
	}

	private void showAds() {
		// Rewarded markers are matched case-insensitively by uppercasing the text, but the
		// interstitial markers below are case-sensitive. A text with several markers opens several
		// dialogs or ads.
		final ChatItem msg = chatMessage;

		if (msg.text.toUpperCase().contains("ADMOB_REWARDED")) {
			SceneManager.showScene(new RewardedAdDialogScene(AdManager.AdNetwork.Google, opponent, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
		}

		if (msg.text.toUpperCase().contains("FACEBOOK_REWARDED")) {
			SceneManager.showScene(new RewardedAdDialogScene(AdManager.AdNetwork.Facebook, opponent, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
		}

		if (msg.text.toUpperCase().contains("IRONSOURCE_REWARDED")) {
			SceneManager.showScene(new RewardedAdDialogScene(AdManager.AdNetwork.anIronSource, opponent, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
		}
		
		if (msg.text.toUpperCase().contains("APPLOVIN_REWARDED")) {
			SceneManager.showScene(new RewardedAdDialogScene(AdManager.AdNetwork.AppLovin, opponent, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
		}

		if (msg.text.toUpperCase().contains("MYTARGET_REWARDED")) {
			SceneManager.showScene(new RewardedAdDialogScene(AdManager.AdNetwork.MyTarget, opponent, ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS));
		}

        AdsHandler ads = AppInstance.getInstance().getAdsHandler();

		// One callback is shared by every showInterstitial call and shows a toast with a duration
		// of 3000.
		Runnable onAdOpener = new Runnable() {
			public void run() {
				Toast.show(" interstitial shown", 3000);
			}
		};

		if (msg.text.contains("GOOGLE_INTERSTITIAL")) {
			ads.showInterstitial(AdManager.AdNetwork.Google, onAdOpener);
		}

		if (msg.text.contains("FACEBOOK_INTERSTITIAL")) {
			ads.showInterstitial(AdManager.AdNetwork.Facebook, onAdOpener);
		}

		if (msg.text.contains("IRONSOURCE_INTERSTITIAL")) {
			ads.showInterstitial(AdManager.AdNetwork.anIronSource, onAdOpener);
		}
		
		if (msg.text.contains("APPLOVIN_INTERSTITIAL")) {
			ads.showInterstitial(AdManager.AdNetwork.AppLovin, onAdOpener);
		}

		if (msg.text.contains("MYTARGET_INTERSTITIAL")) {
			ads.showInterstitial(AdManager.AdNetwork.MyTarget, onAdOpener);
		}
	}

	public RewardAdPacket(Game opponent, PrivateMessage chatMessage,
			byte messageType) {
		super((byte) 25);
		setInteractive(false);
		this.opponent = opponent;
		this.room = null;
		this.chatMessage = chatMessage;
		this.messageType = messageType;

		// Ads are triggered inside the constructor, so simply creating this packet with an
		// opponent shows them before any request is built.
		showAds();
	}

	@Override
	protected Request buildRequestPayload() {
		String text = chatMessage.text;
		// A null or whitespace-only text builds no request and returns null.
		if (text == null || text.trim().equals("")) {
			return null;
		}
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		// Uses the opponent's game id when opponent is set and the room's otherwise, so the room
		// must be non-null when the first constructor was used.
		addLongChild(root, (short) 13, opponent != null ? opponent.gameId : room.gameId);
		String message = text;
		// Long text is cut to its first 1000 chars; a 1200-char message sends chars 0 to 999.
		if (message.length() > 1000) {
			message = message.substring(0, 1000);
		}
		addStringChild(root, (short) 15, message);
		if (this.messageType != -1) {
			addIntChild(root, (short) 211, this.messageType);
		}
		addLongChild(root, (short) 9,
				opponent != null ? opponent.getLastSyncTime() : room
						.getLastMessageId());
		return request;
	}

	@Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		int eventId;
		while (true) {
			eventId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(eventId, (short) 12)) {
				ChatProtocolHelper.readChatMessage(xmlParser, opponent, room);
			} else if (xmlParser.isTagEnd(eventId, (short) 6)
					|| eventId == 1) {
				break;
			}
		}
		// Runs after the loop whether or not any tag 12 message was read.
		ChatProtocolHelper.clearChannels(opponent, room);
		return true;
	}

}
