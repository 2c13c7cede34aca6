/*
 * Sends the known games with their versions, the other players' ids and chat settings, then parses
 * the game-list reply. Player ids are gathered once in the constructor, in ascending order. The
 * same array is used in the request and to map the reply's per-player flags back onto the input
 * games when the reply carries attribute 303.
 */
package app.network.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import app.battle.Game;
import app.battle.GameListItem;
import app.battle.GamePlayer;

import app.render.AppInstance;

import protocol.Request;
import protocol.RequestNode;
import app.ui3.Language;

import calnenix.scene.chat.ChatItem;

import app.util2.ArrayCodec;
import app.util2.KeySet;

public class PlayerGameListRequest extends GameListResponse {

	public ArrayList<Game> games;
	private final ArrayList<Game> inputGames;
	private int limit;
	private final Integer[] playerIds;

	public PlayerGameListRequest(ArrayList<Game> games, boolean forProfile) {
		super((byte) 11);
		this.inputGames = games;
		this.sceneMode = 326;
		this.playerIds = collectPlayerIds(games);
		this.limit = GameListItem.DEFAULT_LIMIT;
		if (forProfile) {
			this.limit = 100000;
		}
	}

	private Integer[] collectPlayerIds(ArrayList<Game> games) {
		// A TreeSet drops duplicates and sorts ids ascending, which fixes the order the reply's
		// flags follow; inactive slots, empty slots and the logged player are left out.
		Set<Integer> ids = new TreeSet<>();
		for (Game game : games) {
			for (GamePlayer player : game.players) {
				if (!player.isActive() || player.player == null) {
					continue;
				}
				if (player.player.id != canvas.loggedPlayer.id) {
					ids.add(player.player.id);
				}
			}
		}
		return ids.toArray(new Integer[ids.size()]);
	}

	private String encodeSlotPairs(ArrayList<Game> games) {
		// Each game becomes a pair of its id and version, so game 7 at version 3 gives {7, 3}.
		long[][] pairs = new long[games.size()][];
		for (int i = 0; i < games.size(); i++) {
			long[] pair = new long[2];
			Game game = games.get(i);
			pair[0] = game.gameId;
			pair[1] = game.version;
			pairs[i] = pair;
		}
		return ArrayCodec.encode(pairs);
	}

	private void applyPlayerFlags(ArrayList<Game> games) {
		// If the reply has fewer flags than ids were sent, nothing is applied at all.
		if (playerFlags == null || playerFlags.length < playerIds.length) {
			return;
		}
		Map<Integer, Boolean> flags = new HashMap<>();
		for (int i = 0; i < playerIds.length; i++) {
			flags.put(playerIds[i], playerFlags[i]);
		}
		for (Game game : games) {
			for (GamePlayer player : game.players) {
				if (!player.isActive() || player.player == null) {
					continue;
				}
				if (player.player.id != this.canvas.loggedPlayer.id) {
					Boolean flag = flags.get(player.player.id);
					if (flag != null) {
						player.player.flagged = flag;
					}
				}
			}
		}
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		String token = AppInstance.getInstance().getLoginToken();
		// Without a login token the request carries only the payload below.
		if (token != null) {
			RequestNode root = request.getRoot();
			addStringChild(root, (short) 222, token);
			addStringChild(root, (short) 219, AppInstance.getInstance().getServerHost());
		}
		RequestNode root = addRootNode(request);
		addStringChild(root, (short) 301, encodeSlotPairs(inputGames));
		addStringChild(root, (short) 307, KeySet.joinIds(playerIds)); /* Player ids */
		addIntChild(root, (short) 233, limit);
		/* The lobby chat of language 0 is added when it differs from the user's own */
		int lobbyChat = Language.getLobbyChatId(canvas.settings.language);
		String singleRoom = "[" + lobbyChat + "]";
		// With a user lobby of 5 and a language-0 lobby of 1 this yields "[1,5]"; equal ids give
		// just "[5]".
		String chatRooms = lobbyChat != Language.getLobbyChatId((byte) 0)
				? "[" + Language.getLobbyChatId((byte) 0) + "," + lobbyChat + "]" : singleRoom;
		addStringChild(root, (short) 417, canvas.loggedPlayer.getStringOr("FavoriteLobbyChatsJsonArray", chatRooms)); /* Rooms */
		ChatItem lastMessage = canvas.loggedPlayer.lastChat;
		// 0 marks that no last chat message is known.
		addLongChild(root, (short) 9, (lastMessage != null) ? lastMessage.id : 0L); /* Last message */
		return request;
	}

	@Override
	public boolean hasPayload() {
		games = readGameList();
		if (games != null && hasExtras) {
			// Flags are written to the games passed in, not to the freshly parsed list.
			applyPlayerFlags(inputGames);
		}
		return games != null;
	}
}
