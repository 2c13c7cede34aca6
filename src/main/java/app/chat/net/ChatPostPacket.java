/*
 * Sends command 62 with a single message node holding kind, subject, text, a send time, a duration
 * and a detail string. Any reply is accepted without being parsed.
 */
package app.chat.net;

import app.command.ServerCommand;
import protocol.RequestNode;
import protocol.Request;
public class ChatPostPacket extends ServerCommand {

	private final int kind;
	private final String subject;
	private final String text;
	private final long timestamp;
	private final String detail;
	private final long duration;

	public ChatPostPacket(int kind, String subject, String text, long duration, String detail) {
		super((byte) 62);
		this.kind = kind;
		this.subject = subject;
		this.text = text;
		this.duration = duration;
		this.detail = detail;
		// Fixed at construction, so every later build of the payload sends the same time rather
		// than the time of building.
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		RequestNode message = addChildNode(root, (short) 15);

		addIntChild(message, (short) 5, kind);
		addStringChild(message, (short) 50, subject);
		addStringChild(message, (short) 72, text);
		addLongChild(message, (short) 9, this.timestamp);
		addLongChild(message, (short) 315, this.duration);
		addStringChild(message, (short) 202, detail);
		return request;
	}

	@Override
	public boolean hasPayload() {
		return true;
	}
}
