/*
 * Sends a game id plus either a team or a player id for one settings entry, and accepts whatever
 * game list the shared parser returns, whatever its length.
 */
package app.network.requests;

import java.util.ArrayList;

import app.battle.CommandType;
import app.battle.Game;

import protocol.Request;
import protocol.RequestNode;
public class GameSettingsRequest extends GameListResponse {

	public ArrayList<Game> games;
	private final CommandType settings;
	private final int id;

	public GameSettingsRequest(int gameId, CommandType settings) {
		super((byte) 52);
		this.sceneMode = 1046;
		this.id = gameId;
		this.settings = settings;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		setIntParam(root, (short) 261, id);
		// A team's entry asks with the team's id, a player's with the player's.
		if (settings.teamEntry) {
			setIntParam(root, (short) 248, settings.id);
		} else {
			setIntParam(root, (short) 5, settings.id);
		}
		return request;
	}

	@Override
	public boolean hasPayload() {
		games = readGameList();
		// Unlike the id-based request, the empty list returned when logged out still counts as a
		// payload.
		return games != null;
	}
}
