/*
 * Requests games by a list of ids and parses the shared game-list reply, accepting it only when
 * one game comes back per id.
 */
package app.network.requests;

import java.util.ArrayList;

import app.battle.Game;

import protocol.Request;
import protocol.RequestNode;
import app.util2.KeySet;

public class GameIdsRequest extends GameListResponse {

	public ArrayList<Game> games;
	private final int[] gameIds;

	public GameIdsRequest(int[] gameIds) {
		super((byte) 38);
		this.gameIds = gameIds;
		this.sceneMode = 823;
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		addStringChild(root, (short) 301, KeySet.joinInts(gameIds)); /* Game ids */
		return request;
	}

	@Override
	public boolean hasPayload() {
		games = readGameList();
		// Three ids and two parsed games give false; the empty list returned when logged out
		// passes only for zero ids.
		return (games != null) && (gameIds.length == games.size());
	}
}
