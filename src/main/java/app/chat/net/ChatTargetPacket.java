/*
 * Sends command 69 carrying only the given message's id under tag 9, and treats any reply as
 * complete without reading it.
 */
package app.chat.net;

import app.command.ServerCommand;
import calnenix.scene.chat.PrivateMessage;
import protocol.RequestNode;
import protocol.Request;
public class ChatTargetPacket extends ServerCommand {

	private final PrivateMessage target;

	public ChatTargetPacket(PrivateMessage target) {
		super((byte) 69);
		this.target = target;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		// target must be non-null by the time the payload is built, because its id is read here.
		addLongChild(root, (short) 9, target.id);
		return request;
	}

	@Override
	public boolean hasPayload() {
		return true;
	}

}
