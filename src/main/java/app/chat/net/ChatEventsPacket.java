/*
 * Builds command 68, which reports a read state for each message id. Each key of the map becomes
 * one tag 15 node carrying the id and the ordinal of its ReadState. Only the outgoing payload is
 * defined here.
 */
package app.chat.net;

import java.util.List;

import app.request.ShopRequest;
import app.util2.LongHashMap;
import calnenix.scene.chat.PrivateMessage2;
import protocol.RequestNode;
import protocol.Request;
public class ChatEventsPacket extends ShopRequest {

	private final LongHashMap<PrivateMessage2.ReadState> values;

	public ChatEventsPacket(LongHashMap<PrivateMessage2.ReadState> values) {
		super((byte) 68);
		this.values = values;
	}

	private void writeEvent(RequestNode parent, long messageId,
			int eventKind) {
		RequestNode event = addChildNode(parent, (short) 15);
		addLongChild(event, (short) 9, messageId);
		addIntChild(event, (short) 49, eventKind);
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode events = addChildNode(addRootNode(request), (short) 321);
		long[] keySet = values.keys();
		List states = values.values();
		for (int i = 0; i < keySet.length; i++) {
			// Keys and states are paired by index, keys()[i] with values().get(i), so this relies
			// on both calls returning entries in the same order.
			writeEvent(events, keySet[i], ((PrivateMessage2.ReadState) states.get(i)).ordinal());
		}
		return request;
	}

}
