/*
 * Builds a shop command (63) that sends one boolean flag as tag 318 and one integer as tag 13. The
 * one-argument constructor sends the flag as true.
 */
package app.request2;

import app.request.ShopRequest;
import protocol.Request;
import protocol.RequestNode;
public class FlagSettingRequest extends ShopRequest {

	private final boolean enabled;

	private final int value;

	public FlagSettingRequest(int inderId) {
		this(inderId, true);
	}

	/**
	 * inderId is stored as value and sent unchanged as tag 13.
	 */
	public FlagSettingRequest(int inderId, boolean enabled) {
		super((byte) 63);
		this.enabled = enabled;
		this.value = inderId;
	}

	@Override
	protected Request buildRequestPayload() {
		final Request commandRequest = buildRequest(commandType);
		final RequestNode params = addRootNode(commandRequest);
		addBooleanChild(params, (short) 318, enabled);
		addIntChild(params, (short) 13, value);
		return commandRequest;
	}
}
