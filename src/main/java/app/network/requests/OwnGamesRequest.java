/*
 * Requests a game list filtered by the sort order and the rated and team options of an
 * OpenGameSettings scene, then parses its own reply format into games, a count and the logged
 * player's rank. hasPayload parses the reply and then drops every game for which
 * isLocalPlayersTurn() is true.
 */
package app.network.requests;

import java.util.ArrayList;

import app.battle.Game;

import calnenix.scene.games.OpenGameSettings.GameSort;

import protocol.Request;
import protocol.RequestNode;
import calnenix.scene.games.OpenGameSettings;

public class OwnGamesRequest extends GameListResponse {

	public ArrayList<Game> games;
	public int count;
	public final int gameId;
	public final OpenGameSettings scene;

	public OwnGamesRequest(int gameId, int sceneMode, OpenGameSettings scene) {
		super((byte) 10);
		this.gameId = gameId;
		this.scene = scene;
		this.sceneMode = sceneMode;
	}

	/**
	 * Walks backwards so that removing index i does not shift entries still to be checked.
	 */
	private void removeFinished(ArrayList<Game> allGames) {
		for (int i = allGames.size() - 1; i >= 0; --i) {
			Game g = allGames.get(i);
			if (g.isLocalPlayersTurn()) {
				allGames.remove(i);
			}
		}
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode root = addRootNode(request);
		addIntChild(root, (short) 110, gameId);
		GameSort sort = scene.sort;
		// The default sort, rated games and non-team games add no child, so the server sees only
		// the deviations.
		if (sort != OpenGameSettings.GameSort.DEFAULT) {
			addIntChild(root, (short) 224, sort.getOrdinal());
		}
		if (!scene.rated) {
			addIntChild(root, (short) 206, 0);
		}
		if (scene.team) {
			addIntChild(root, (short) 211, 1);
		}
		return request;
	}

	public ArrayList<Game> readOwnGames() {
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return null;
		}
		ArrayList<Game> games = new ArrayList<Game>();
		// Unlike readGameList there is no end-tag check, so parsing runs to the document end; rank
		// and count come from the text that follows their start tags.
		while (!xmlParser.isDocEnd()) {
			int token = xmlParser.nextEvent();
			if (xmlParser.matchesTag(token, (short) 135)) { /* Rank */
				xmlParser.next();
				canvas.loggedPlayer.rank = xmlParser.getIntValue();
			} else if (xmlParser.matchesTag(token, (short) 175)) {
				games.add(GameListResponse.readGame(xmlParser, (short) 175));
			} else if (xmlParser.matchesTag(token, (short) 74)) {
				xmlParser.next();
				count = xmlParser.getIntValue();
			}
		}
		return games;
	}

	@Override
	public boolean hasPayload() {
		games = readOwnGames();
		boolean valid = games != null;
		if (valid) {
			removeFinished(games);
		}
		return valid;
	}
}
