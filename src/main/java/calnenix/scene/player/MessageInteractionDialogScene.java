/*
 * Builds the interaction dialog for a private chat message by adding a reaction grid and a report
 * option to the base player options. buildButtons fills contentPanel in a fixed order and sets its
 * vertical-stack layout last. Tapping an unlocked reaction calls sendReaction, which toggles the
 * player's own reaction off, applies a static cooldown shared by every dialog instance, and sends
 * the encoded reaction in a RewardAdPacket whose callback flags the target room as changed.
 * Tapping a locked reaction opens the shop dialog for the item that unlocks it.
 */
package calnenix.scene.player;

import app.chat.ChatRoom;

import app.command.ServerCommand;

import app.pointer.PointerInputEvent;

import java.util.Arrays;
import java.util.LinkedHashMap;

import app.layout.GridLayout;
import app.layout.LayoutBase;
import app.layout.VerticalStack;

import app.input.ClickListener;

import app.chat.net.RewardAdPacket;

import app.chat2.ChatText;

import editor.TextEditor;

import app.shop2.ItemType;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.iap.ConfigureUnicoinSkuDialogScene;
import calnenix.scene.ingame.InGameScene;

public class MessageInteractionDialogScene extends PlayerInteractionDialogScene {
	/**
	 * Starts at zero, so the first send of the session passes the cooldown check.
	 */
	private static long lastSendTime;
	// exponential back-off up to a maximum of 30s
	private static long cooldownSeconds = 1;

	/**
	 * May be null; then markDirty does nothing and sendReaction returns before building a packet.
	 */
	private final ChatRoom target;
	/** Offers to report the message; not offered on one's own messages. */
	public boolean showReportOption;

	public MessageInteractionDialogScene(PrivateMessage message, TextEditor.Callback sender, ChatRoom target) {
		super(message, sender);
		this.cancelable = false;
		this.target = target;
		// Needs a non-null message and a sender other than the logged-in player.
		showReportOption = message != null && player.id != canvas.loggedPlayer.id;
	}

	/** Opens the editor on a report of the message, sent as a chat command like the moderator options. */
	protected void addReportOption() {
		// The command carries the message id and the sender's name in double quotes.
		addCommandButton("Report ...", "/report message " + message.id + " by \"" + player.name + "\"");
	}

	/**
	 * Reaction codes in display order; {@code true} marks reactions that have to be unlocked first.
	 */
	private static LinkedHashMap<String, Boolean> createReactionMap() {
		// A LinkedHashMap keeps insertion order, so the grid shows reactions in the order of the
		// puts below.
		LinkedHashMap<String, Boolean> reactionMap = new LinkedHashMap<>();
		// Every entry except the last uses this false flag, so only ":rainbow" is locked.
		boolean premium = false;
		reactionMap.put(":like", premium);
		reactionMap.put(":)", premium);
		reactionMap.put(":kiki", premium);
		reactionMap.put(":chuckle", premium);
		reactionMap.put(":surprised", premium);
		reactionMap.put(":sunglasses", premium);
		reactionMap.put(":thumbdown", premium);
		reactionMap.put(":facepalm", premium);
		reactionMap.put(":(", premium);
		reactionMap.put(":cry", premium);
		reactionMap.put(":grimacing", premium);
		reactionMap.put(":sick", premium);
		reactionMap.put(":love", premium);
		reactionMap.put(":clown", premium);
		reactionMap.put(":cake", premium);
		reactionMap.put(":dance", premium);
		reactionMap.put(":rainbow", true);
		return reactionMap;
	}

	private void markDirty() {
		if (target != null) target.changed = true;
	}

	/**
	 * Returns the first group key whose recipient collection holds the id, or an empty string if
	 * none does; the key order of recipientsByKey decides which group wins if several match.
	 */
	private String findReactionGroupName(Long playerId) {
		for (String group : message.recipientsByKey.keySet()) {
			if (message.recipientsByKey.get(group).contains(playerId)) {
				return group;
			}
		}
		return "";
	}

	private void sendReaction(String code) {
		if (message == null) return;

		// choosing the own reaction again removes it
		if (findReactionGroupName((long) canvas.loggedPlayer.id).equals(code)) {
			// Sending the null literal as the code clears the reaction on the server side of the
			// link action.
			code = PrivateMessage.NULL_LITERAL;
		}

		// After more than 600000 ms (ten minutes) without a send, the back-off starts again from
		// one second.
		if (System.currentTimeMillis() - lastSendTime > 600000) {
			cooldownSeconds = 1;
		}

		if ((System.currentTimeMillis() - lastSendTime) < (cooldownSeconds * 1000)) {
			// Elapsed time is truncated to whole seconds, e.g. cooldown 4 with 1500 ms elapsed
			// gives 4 - 1 = 3 seconds shown.
			int seconds = (int) (cooldownSeconds - ((System.currentTimeMillis() - lastSendTime) / 1000));
			Toast.show(app.getText(110) + " " + seconds + " " + app.getText(396));
			return;
		}

		lastSendTime = System.currentTimeMillis();
		// The wait grows 2, 4, 8, 16, then 32 is capped to 30 seconds, and it is raised before the
		// target check below.
		cooldownSeconds = Math.min(cooldownSeconds * 2, 30);

		LinkAction action = LinkAction.forChatMessage(message, code);
		PrivateMessage chatMessage = new PrivateMessage(canvas.loggedPlayer.id, action.encode());

		if (target == null) return;

		ServerCommand rewardRequest;
		// A negative gameId builds the packet from the room; otherwise the current scene is cast
		// to InGameScene, so a game room expects that scene to be on top.
		if (target.gameId < 0) {
			rewardRequest = new RewardAdPacket(target, chatMessage);
		} else {
			InGameScene inGameScene = (InGameScene) SceneManager.getCurrentSceneStatic();
			if (inGameScene == null || inGameScene.getGame() == null) return;
			rewardRequest = new RewardAdPacket(inGameScene.getGame(), chatMessage, inGameScene.inputController.getChatTeamId());
		}

		// The room is flagged changed only when the request calls back.
		rewardRequest.addCallback(this::markDirty);
		rewardRequest.start();
	}

	protected void createReactionButtons() {
		if (message == null) return;

		Widget chatIcons = new Widget();
		chatIcons.setLayout(new GridLayout(6, 4, app.spaceWidth, app.lineHeight));

		LinkedHashMap<String, Boolean> reactionMap = createReactionMap();
		for (final String key : reactionMap.keySet()) {
			ClickListener clickListener = null;
			boolean premium = reactionMap.get(key);
			boolean addImarit = true;
			int color = 255;
			// Reactions without a chat code are skipped entirely.
			if (ChatText.codeFor(key) == null)
				continue;
			// The lock is lifted when the player's properties hold "reaction_" plus the code.
			if (premium && canvas.loggedPlayer.getProperties().get("reaction_" + key) == null) {
				// a locked reaction is only shown when a shop item unlocks it
				ItemType itemType = Arrays.stream(ItemType.values())
						.filter(x -> x.unlocks != null && x.unlocks.contains("reaction_" + key))
						.findFirst().orElse(null);
				// With no shop item listing the unlock, the locked reaction is left out of the
				// grid.
				if (itemType == null)
					addImarit = false;
				else {
					// Half alpha dims the locked button; unlocked ones keep 255.
					color = 128;
					clickListener = new ClickListener() {
						@Override
						public void onClick(PointerInputEvent event, Widget source) {
							close();
							SceneManager.push(new ConfigureUnicoinSkuDialogScene(itemType));
						}
					};
				}
			} else
				clickListener = new ClickListener() {
					@Override
					public void onClick(PointerInputEvent event, Widget source) {
						// The reaction is sent before the dialog closes.
						sendReaction(key);
						close();
					}
				};

			if (!addImarit)
				continue;

			Widget chatButton = createButton(ChatText.codeFor(key), "", clickListener);
			chatButton.alphaProperty.set(color);
			chatIcons.add(chatButton);
		}

		contentPanel.add(chatIcons);
	}

	@Override
	protected void buildButtons() {
		createBoardView();
		if (showMention) {
			addMentionButton();
			// add a gap in the middle
			addSpacer();
		}

		// Content is laid out in insertion order, so reactions sit between the mention option and
		// the remaining options.
		createReactionButtons();

		if (showProfileOption) addProfileButton();
		if (showBlock) addBlockButton();
		if (showReportOption) addReportOption();
		if (showAddFriend) addFriendButton();
		if (showMute) addMuteButton();
		if (showInviteToGame) addInviteButton();
		if (showChatText) addCopyMessageButton();

		// the options container
		LayoutBase optionsStack = new VerticalStack(app.lineHeight * 0.75f).setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true);
		// The options stack is capped three line heights below the screen height.
		optionsStack.maxHeightLimit = canvas.getHeight() - app.lineHeight * 3;
		// The layout is set after all children are added, and its height is capped from the
		// current canvas height.
		contentPanel.setLayout(optionsStack);
	}
}
