package app.request2;

import app.request.ShopRequest;
import protocol.Request;
import protocol.RequestParams;

/**
 * Shop command 63. Sends an on/off flag for an id; the one-argument constructor sends it as
 * enabled.
 */
public class FlagSettingRequest extends ShopRequest {

	private final boolean enabled;

	private final int value;

	public FlagSettingRequest(int inderId) {
		this(inderId, true);
	}

	public FlagSettingRequest(int inderId, boolean enabled) {
		super((byte) 63);
		this.enabled = enabled;
		this.value = inderId;
	}

	@Override
	protected Request buildRequestPayload() {
		final Request commandRequest = newRequest(requestType);
		final RequestParams params = newParams(commandRequest);
		putBoolean(params, (short) 318, enabled);
		putInt(params, (short) 13, value);
		return commandRequest;
	}
}
