/*
 * Sends command 67 with the folder's ordinal and a compact encoding of the given messages' states,
 * then parses the reply. hasPayload walks the response under tag 6. A tag 321 block yields new
 * messages, read one per tag 15. A tag 330 block carries a state map. Other depth-3 fields under
 * tag 6 go to GameLoadRequest, which updates the logged player. Only when the closing tag 6 is
 * reached and both the messages and the map were found are they merged into the caller's list.
 */
package app.chat.net;

import java.util.ArrayList;
import java.util.List;

import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import app.util2.LongHashMap;
import app.valratro.MarkupReader;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.chat.PrivateMessage2;
import calnenix.scene.chat.PrivateMessageUtils;
import protocol.RequestNode;
import protocol.Request;
public class ChatHistoryPacket extends ServerCommand {

	public PrivateMessage2.Folder channel;
	protected final List<PrivateMessage2> messages;
	protected final int playerId;

	public ChatHistoryPacket(PrivateMessage2.Folder channel, List<PrivateMessage2> messages) {
		super((byte) 67);
		this.channel = channel;
		this.messages = messages;
		this.playerId = canvas.loggedPlayer.id;
	}

	/**
	 * Reads the messages up to the end of the current element.
	 */
	private ArrayList<PrivateMessage2> readMessages(MarkupReader xmlParser) {
		ArrayList<PrivateMessage2> loadedMessages = new ArrayList<PrivateMessage2>();
		// Keeps the enclosing tag so the loop stops at its matching end. The loop also stops on
		// event 1, and either way the messages read so far are returned.
		short tagId = xmlParser.getTagId();
		while (true) {
			int eventId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(eventId, (short) 15)) {
				loadedMessages.add(readMessage(xmlParser));
			} else if (xmlParser.isTagEnd(eventId, tagId)
					|| eventId == 1) {
				break;
			}
		}
		return loadedMessages;
	}

	public static PrivateMessage2 readMessage(MarkupReader reader) {
		PrivateMessage2 message = new PrivateMessage2();
		ChatProtocolHelper.readReportFields(reader, message);
		return message;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode history = addChildNode(addRootNode(request), (short) 330);
		addIntChild(history, (short) 97, channel.ordinal());

		// Compact message states
		String statesMap = PrivateMessageUtils.encodeStates(messages);
		addStringChild(history, (short) 329, statesMap);

		return request;
	}

	@Override
	public boolean hasPayload() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		int eventId;
		boolean commandRead = false;
		ArrayList<PrivateMessage2> loadedMessages = null;
		LongHashMap map = null;
		while (!xmlParser.isDocEnd()) {
			eventId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(eventId, (short) 321)) {
				loadedMessages = readMessages(xmlParser);
			} else if (xmlParser.matchesTag(eventId, (short) 330)) {
				map = PrivateMessageUtils.decodeStateMap(xmlParser
						.getStringAttr((short) 329));
			} else if (xmlParser.getDepth() == 3
					&& xmlParser.isPrevTag((short) 6)) {
				GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, eventId);
			} else if (xmlParser.isTagEnd(eventId, (short) 6)) {
				commandRead = true;
				break;
			}
		}

		// If either block is missing, messages is left unchanged, yet true is still returned once
		// tag 6 has closed.
		if (commandRead && loadedMessages != null && map != null) {
			PrivateMessageUtils.mergeMessages(messages, loadedMessages, map);
		}

		return commandRead;
	}

}
