package app.request3;

import app.command.ServerCommand;
import app.protocol.Request;
import app.protocol.RequestBody;
import app.ui3.HouseBannerHelper;

public class CampaignActionRequest extends ServerCommand {
	private int id;
	private HouseBannerHelper.GroupType type;
	private String text;

	public CampaignActionRequest(HouseBannerHelper.GroupType type, int id, String text) {
		super((byte) 90);
		this.type = type;
		this.id = id;
		this.text = text;
	}

	@Override
	protected Request buildRequestPayload() {
		Request req = createEnvelope(commandType);
		RequestBody body = createBody(req);
		// Sent as the enum ordinal, so reordering GroupType changes the value on the wire.
		addIntParam(body, (short) 97, type.ordinal());
		addIntParam(body, (short) 3, id);
		addStringParam(body, (short) 384, text);
		return req;
	}

	@Override
	public boolean hasPayload() {
		// The response is never read; reaching here always counts as success.
		return true;
	}
}
