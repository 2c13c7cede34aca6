/*
 * Sends a positive or negative rating for a map (command 35) and records it locally once the
 * server replies. When mapId is positive, the map is identified by that id and marked rated in
 * RateUserMapScene. Otherwise localMapId is sent, and the choice is stored in the canvas feedback
 * helper.
 */
package app.request2;

import app.command.ServerCommand;
import app.level2.BattleSettings;
import calnenix.maps.editor.scene.RateUserMapScene;
import protocol.Request;
import protocol.RequestNode;
public class MapFeedbackRequest extends ServerCommand {

	private final boolean isPositive;

	private final int mapId;

	private final int localMapId;

	public MapFeedbackRequest(int mapId, int localMapId, boolean isPositive) {
		super((byte) 35);
		this.sceneMode = 803;
		this.mapId = mapId;
		this.localMapId = localMapId;
		this.isPositive = isPositive;
	}

	@Override
	protected Request buildRequestPayload() {
		final Request commandRequest = buildRequest(commandType);
		final RequestNode params = addRootNode(commandRequest);
		addIntChild(params, (short) 13, mapId);
		// localMapId is sent only when mapId is not positive. For example, mapId 0 with localMapId
		// 7 sends 0 and 7, while mapId 42 sends 42 and 0.
		addIntChild(params, (short) 79, mapId > 0 ? 0 : localMapId);
		// Negative feedback is expressed by leaving this child out, not by sending 0.
		if (isPositive) {
			addIntChild(params, (short) 234, 1);
		}
		return commandRequest;
	}

	@Override
	public boolean hasPayload() {
		// Uses the same mapId test as the payload, so the local record goes where the rating was
		// sent.
		if (mapId > 0) {
			RateUserMapScene.setRated(mapId);
		} else {
			canvas.mapFeedbackHelper.setFeedback(localMapId,
					isPositive ? BattleSettings.Polarity.POSITIVE
							: BattleSettings.Polarity.NEGATIVE);
		}
		return true;
	}
}
