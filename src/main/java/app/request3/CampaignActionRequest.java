/*
 * Sends command 90 with a group type, an id and a text, where the type goes as its enum ordinal.
 * Reordering HouseBannerHelper.GroupType therefore changes what the server receives. Every reply
 * counts as success, because hasPayload returns true without reading it.
 */
package app.request3;

import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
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
		Request req = buildRequest(commandType);
		RequestNode body = addRootNode(req);
		addIntChild(body, (short) 97, type.ordinal());
		addIntChild(body, (short) 3, id);
		addStringChild(body, (short) 384, text);
		return req;
	}

	@Override
	public boolean hasPayload() {
		return true;
	}
}
