package app.chat.net;

import app.command.ServerCommand;
import protocol.PayloadBuilder;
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
		Request request = createRequest(commandType);
		PayloadBuilder p1 = payloadOf(request);
		// All fields go into one tag 15 element.
		PayloadBuilder p2 = addElement(p1, (short) 15);

		putInt(p2, (short) 5, kind);
		putString(p2, (short) 50, subject);
		putString(p2, (short) 72, text);
		putLong(p2, (short) 9, this.timestamp);
		putLong(p2, (short) 315, this.duration);
		putString(p2, (short) 202, detail);
		return request;
	}

	@Override
	public boolean hasPayload() {
		// The response is not parsed and always counts as handled.
		return true;
	}
}
