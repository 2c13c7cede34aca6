/*
 * Sends command 76 with one node holding room, category, name, description, creation time, stamp
 * and tag. It then reads the reply: a count attribute on tag 6 into resultCount, and each tag 59
 * block, which GameLoadRequest.readGames appends to entries. Callers read both public fields after
 * parsing.
 */
package app.chat.net;

import java.util.ArrayList;
import java.util.List;

import app.battle.CommandType;
import app.command.ServerCommand;
import app.request3.GameLoadRequest;
import protocol.RequestNode;
import protocol.Request;
public class ChatUpdatePacket extends ServerCommand {

	private final int roomId;
	private final int category;
	private final String name;
	private final String description;
	private final long stamp;
	private final String tag;
	public int resultCount;
	public List<CommandType> entries = new ArrayList<CommandType>();
	private final long createdAt;

	public ChatUpdatePacket(int room, int section, String key,
			String description, long stamp, String tag) {
		super((byte) 76);
		this.roomId = room;
		this.category = section;
		this.name = key;
		this.description = description;
		this.stamp = stamp;
		this.tag = tag;
		this.createdAt = System.currentTimeMillis();
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);

		RequestNode roomNode = addChildNode(root, (short) 15);
		addIntChild(roomNode, (short) 261, roomId);
		addIntChild(roomNode, (short) 63, category);
		addStringChild(roomNode, (short) 50, name);
		addStringChild(roomNode, (short) 72, description);

		// Tag 9 gets the construction time, while the caller's stamp goes under tag 315, the same
		// slots ChatPostPacket uses for its timestamp and duration.
		addLongChild(roomNode, (short) 9, createdAt);
		addLongChild(roomNode, (short) 315, stamp);
		addStringChild(roomNode, (short) 202, tag);
		return request;
	}

	@Override
	public boolean hasPayload() {
		int eventId;
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return false;
		}
		resultCount = xmlParser.getIntAttr((short) 321);
		// Reads on until event 1 rather than the close of tag 6, so tag 59 blocks after tag 6 are
		// collected too. entries is not cleared here, so a second parse appends to the first
		// result.
		while (true) {
			eventId = xmlParser.nextEvent();
			if (xmlParser.matchesTag(eventId, (short) 59)) {
				GameLoadRequest.readGames(xmlParser, entries);
			} else if (eventId == 1) {
				break;
			}
		}
		// Returns true once tag 6 is found, even when no tag 59 block appeared.
		return true;
	}

}
