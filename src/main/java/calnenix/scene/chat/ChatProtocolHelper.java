/*
 * Reads chat messages and report fields from markup attributes, routes each chat message to a
 * matching room, and saves or resets a game's chat rooms. readChatMessage picks the room by game
 * id and the optional attribute 211, stores the message, marks the room for saving and notifies
 * the game of unread messages. clearChannels saves whichever rooms have changed, and
 * sendSwitchNotifications resets the game's three rooms with fixed flag bytes before handing the
 * game to the canvas notification helper.
 */
package calnenix.scene.chat;

import app.battle.Game;
import app.chat.ChatRoom;
import app.command.ServerCommand;
import markup.MarkupHandler;
import app.valratro.MarkupReader;
import app.chat.net.RewardAdPacket;
import app.ui3.Language;
import app.ui3.UiFactory;
import calnenix.CalneNixCanvas;

public class ChatProtocolHelper implements MarkupHandler {

    /**
     * Resets the room to the given game and flags first, so the saved messages that loadSaved
     * brings in belong to that game.
     */
    public static void sendFlag(ChatRoom room, int gameId, byte flags) {
        room.reset(gameId, flags);
        room.loadSaved();
    }

    public static void sendSwitchNotifications(Game game) {
        // If the global room still equals ChatRoom.EMPTY_ROOM, initViewports is called before any
        // room is reset.
        if (game.globalRoom == ChatRoom.EMPTY_ROOM) {
            game.initViewports();
        }
        ChatProtocolHelper.sendFlag(game.globalRoom, game.gameId, (byte) 64);
        ChatProtocolHelper.sendFlag(game.publicRoom, game.gameId, (byte) 63);
        ChatProtocolHelper.sendFlag(game.shouldOfferFatality, game.gameId, (byte) 65);
        UiFactory.getInstance2().canvas.chatNotificationHelper.handleGame(game);
    }

    public static void readChatMessage(MarkupReader xml, Game game, ChatRoom chatRoom) {
        PrivateMessage message = new PrivateMessage();
        message.id = xml.getLongAttr((short) 3);
        message.flags.id = message.flags.playerId = xml.getIntAttr((short) 5);
        message.flags.name = xml.getStringAttr((short) 14);
        message.flags.description = xml.getStringAttr((short) 229);
        message.flags.mask = xml.getLongAttr((short) 265);
        message.text = xml.getStringAttr((short) 15);
        message.time = xml.getLongAttr((short) 2);
        message.uiData = xml.getStringAttr((short) 202);
        message.resolveSenderName();
        message.gameId = xml.getIntAttr((short) 13);
        // When attribute 211 is absent the value is -1, which selects the global room below.
        int flags = xml.getIntAttrOr((short) 211, -1);
        ChatRoom room = null;
        // -147 is accepted by any room
        if (chatRoom != null && (message.gameId == chatRoom.gameId || message.gameId == -147)) {
            room = chatRoom;
        } else if (game != null && (message.gameId == game.gameId || message.gameId == -147)) {
            if (flags == -1) {
                room = game.globalRoom;
            } else if (flags == -2) {
                room = game.publicRoom;
            } else {
                room = game.shouldOfferFatality;
            }
        }
        // Saving and notification happen only when addMessage reports the message as added.
        if (room != null && room.addMessage(message)) {
            room.pendingSave = true;
            if (game != null && message.isUnread()) {
                boolean global = false;
                boolean isOwn = false;
                if (flags == -1) {
                    global = true;
                } else if (flags == -2) {
                    isOwn = true;
                }
                // Traced: flags -1 gives notifyChat(true, false), -2 gives (false, false), and any
                // other value, such as 7, gives (false, true).
                game.notifyChat(global, global == false && isOwn == false);
            }
        }
    }

    public static void readReportFields(MarkupReader mr, PrivateMessage2 message) {
        message.id = mr.getLongAttr((short) 3);
        message.text = mr.getStringAttr((short) 15);
        message.time = mr.getLongAttr((short) 2);
        message.uiData = mr.getStringAttr((short) 202);
        message.loadUi();
        message.threadId = mr.getLongAttr((short) 315);
        message.flags.setName(mr.getStringAttr((short) 333));
        message.recipient.setName(mr.getStringAttr((short) 334));
        message.recipientState = PrivateMessage2.ReadState.fromOrdinal(mr.getIntAttr((short) 49));
        message.senderState = PrivateMessage2.ReadState.fromOrdinal(mr.getIntAttr((short) 332));
        message.kind = mr.getIntAttr((short) 160);
        message.title = mr.getStringAttr((short) 322);
        message.senderType = PrivateMessage2.SenderType.fromOrdinal(mr.getIntAttr((short) 298));
        message.category = PrivateMessage2.MessageCategory.fromOrdinal(mr.getIntAttr((short) 323));
        message.lastActivity = mr.getLongAttr((short) 328);
        message.threadId = mr.getLongAttr((short) 315);
        // The moderation name, reporter name, report count and report flags are read only for
        // REPORT_ABUSE messages and are left unchanged otherwise.
        if (message.category == PrivateMessage2.MessageCategory.REPORT_ABUSE) {
            message.moderation.setName(mr.getStringAttr((short) 336));
            message.reportedBy.setName(mr.getStringAttr((short) 335));
            message.reportCount = mr.getIntAttr((short) 13);
            message.reportFlags = (short) mr.getIntAttr((short) 248);
        }
    }

    /**
     * Either argument may be null; only rooms that saveIfChanged finds changed are written.
     */
    public static void clearChannels(Game game, ChatRoom chatRoom) {
        if (chatRoom != null) {
            chatRoom.saveIfChanged();
        }
        if (game != null) {
            game.globalRoom.saveIfChanged();
            // The shouldOfferFatality room is saved only in online challenges, and publicRoom only
            // in replay mode.
            if (game.isOnlineChallenge()) {
                game.shouldOfferFatality.saveIfChanged();
            }
            if (game.isReplayMode()) {
                game.publicRoom.saveIfChanged();
            }
        }
    }

    /**
     * Sends a command text naming the map as a message from the logged-in player into a new room
     * with id -146, and runs the callback once the packet finishes.
     */
    public static void switchToMapChat(int mapId, final Runnable callback) {
        CalneNixCanvas canvas = UiFactory.getInstance2().canvas;
        String text = "#switchtag SPC on map " + mapId;
        ChatRoom room = new ChatRoom();
        room.reset(-146, Language.toChatCode((byte) 16));
        PrivateMessage commandMessage = new PrivateMessage(canvas.loggedPlayer.id, text);
        ServerCommand switchCommand = new RewardAdPacket(room, commandMessage);
        // The callback is attached before start so it is registered when the command runs.
        switchCommand.addCallback(callback);
        switchCommand.start();
    }

}
