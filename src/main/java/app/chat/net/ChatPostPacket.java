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
		// The timestamp is fixed at construction rather than at send.
		this.timestamp = System.currentTimeMillis();
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode p1 = addRootNode(request);
		// All fields go into one tag 15 element.
		RequestNode p2 = addChildNode(p1, (short) 15);

		addIntChild(p2, (short) 5, kind);
		addStringChild(p2, (short) 50, subject);
		addStringChild(p2, (short) 72, text);
		addLongChild(p2, (short) 9, this.timestamp);
		addLongChild(p2, (short) 315, this.duration);
		addStringChild(p2, (short) 202, detail);
		return request;
	}

	@Override
	public boolean hasPayload() {
		// The response is not parsed and always counts as handled.
		return true;
	}
}
