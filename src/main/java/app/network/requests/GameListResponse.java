/*
 * Base for commands whose replies carry a game list. readGameList walks the reply under a tag-6
 * element at depth 2, builds each game with readGame, and stores side data such as recent units,
 * the item map and the last chat on the logged player, or merch offers on the merch dialog.
 * readGame reads attributes from the current start tag, then hands nested elements to
 * readSlotRange, readSlots and readTags, each consuming events up to its own end tag. readSlot
 * fills one GamePlayer from a slot element's attributes.
 */
package app.network.requests;

import java.util.ArrayList;

import app.battle.Availability;
import app.battle.Category;
import app.battle.CommandType;
import app.battle.ControlType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.ItemStack;
import app.battle.Team;
import app.battle.UnitRace;

import app.request2.CachedResponseRequest;

import app.command.ServerCommand;

import app.config.GameConfig;

import app.level2.BattleSettings;
import app.level2.MapInfo;

import app.request3.GameLoadRequest;

import app.maps.Terrain;

import app.valratro.MarkupReader;

import app.replay.SceneView;

import calnenix.savegame.PlayerSaveParser;

import app.shop2.ItemType;

import app.ui3.UiFactory;

import calnenix.scene.chat.PrivateMessage;

import calnenix.scene.dialog.SelectMerchStoreDialogScene;

public abstract class GameListResponse extends ServerCommand {

	/**
	 * Filled by readGameList from attribute 308 of the tag-6 element; subclasses match it by index
	 * against the ids they sent.
	 */
	protected boolean[] playerFlags;
	public boolean hasExtras;

	public GameListResponse(byte id) {
		super(id);
	}

	/**
	 * All attributes are read before the first nextEvent, since they belong to the start tag the
	 * reader is positioned on.
	 */
	public static Game readGame(MarkupReader reader, short tagEnd) {
		int mapId = reader.getIntAttr((short) 79); /* Map id */
		MapInfo map = MapInfo.forId(mapId, reader.getStringAttr((short) 20));
		map.fogEnabled = reader.hasAttr((short) 314); /* Fog enabled */
		map.setTerrain(Terrain.fromOrdinal(reader.getIntAttr((short) 184))); /* Terrain */
		int gameId = reader.getIntAttr((short) 3);
		Game game = new Game(gameId, Category.DEFAULT, false);
		game.setSettings(new BattleSettings(map));
		game.fogEnabled = map.fogEnabled;
		SceneView.readReplayHeader(reader, game);
		// The players array must exist before the child loop, because readSlotRange indexes into
		// it by slot number.
		game.players = new GamePlayer[reader.getIntAttr((short) 161)]; /* Player count */
		for (int i = 0; i < game.players.length; ++i) {
			game.players[i] = new GamePlayer(game, i);
		}
		game.onNotify(reader.getIntAttrOr((short) 11, 0));
		// Child elements are matched by tag; anything else is skipped until the end tag named by
		// tagEnd, or the document end, stops the loop.
		while (!reader.isDocEnd()) {
			int token = reader.nextEvent();
			if (reader.matchesTag(token, (short) 59)) {
				GameListResponse.readSlotRange(reader, (short) 59, game);
				continue;
			} else if (reader.matchesTag(token, (short) 251)) {
				GameListResponse.readSlots(reader, (short) 251, game);
				continue;
			} else if (reader.matchesTag(token, (short) 193)) { /* Races */
				game.setRaces(GameListResponse.readTags(reader, (short) 193));
				continue;
			}
			if (reader.isTagEnd(token, tagEnd)) {
				break;
			}
		}
		return game;
	}

	/**
	 * Collects the name attribute of each tag-47 child until tagEnd; with no such children the
	 * list passed to UnitRace.fromList is empty.
	 */
	public static UnitRace[] readTags(MarkupReader reader, short tagEnd) {
		ArrayList<String> races = new ArrayList<>();
		while (!reader.isDocEnd()) {
			int token = reader.nextEvent();
			if (reader.matchesTag(token, (short) 47)) { /* Race */
				races.add(reader.getStringAttr((short) 3)); /* Name */
				continue;
			}
			if (reader.isTagEnd(token, tagEnd)) {
				break;
			}
		}
		return UnitRace.fromList(races);
	}

	public static ItemStack readPosition(MarkupReader reader) {
		ItemType itemType = ItemType.values()[reader.getIntAttr((short) 349)]; /* Item type */
		int quantity = reader.getIntAttr((short) 348); /* Quantity */
		long expiration = reader.getLongAttr((short) 343); /* Expiration */
		return new ItemStack(itemType, quantity, expiration);
	}

	/**
	 * Reads the teams from the response into the game's initPlayers array.
	 *
	 * @return true if exactly two teams were read
	 */
	public static boolean readSlots(MarkupReader reader, short tagEnd, Game game) {
		// A fresh two-entry array replaces any previous teams; readGame discards the return value.
		game.initPlayers = new Team[2];
		int index = 0;
		while (!reader.isDocEnd()) {
			int token = reader.nextEvent();
			if (reader.matchesTag(token, (short) 211)) {
				game.initPlayers[index++] = PlayerSaveParser.readPlayer(reader);
				continue;
			}
			if (reader.isTagEnd(token, tagEnd)) {
				break;
			}
		}
		return index == 2;
	}

	/**
	 * A slot with player id 0 leaves the profile null and skips the per-player attributes, yet
	 * state, seat, invite flag and team position are still set.
	 */
	public static void readSlot(MarkupReader reader, GamePlayer player, boolean expandItem) {
		CommandType profile = null;
		boolean invite = false;
		int playerId = reader.getIntAttr((short) 3); /* Player id */
		if (playerId != 0) {
			profile = new CommandType();
			profile.id = playerId;
			profile.name = reader.getStringAttr((short) 20); /* Player name */
			profile.displayName = profile.name;
			profile.score = reader.getIntAttr((short) 55); /* Rating */
			profile.description = reader.getStringAttr((short) 229); /* Country */
			profile.mask = reader.getLongAttr((short) 265);
			profile.isOnline = reader.hasAttr((short) 204); /* Online */

			player.ready = reader.hasAttr((short) 344); /* Ready */
			player.availability = Availability.values()[reader.getIntAttr((short) 345)];
			// Only the logged player's own slot reads the item stack via readPosition.
			if (profile.id == UiFactory.getCanvas().loggedPlayer.id) {
				player.visibility = GameListResponse.readPosition(reader);
			}
			player.cost = (byte) reader.getIntAttr((short) 63);
			player.handicap = reader.getIntAttr((short) 69);
			player.score = (short) reader.getIntAttr((short) 62); /* Score */

			player.controlType = ControlType.fromCode(reader.getIntAttr((short) 214));
			player.flags = (byte) reader.getIntAttr((short) 186);
			if (expandItem) {
				player.stats.loadFrom(reader);
			}
		}
		player.state = CommandType.PlayerType.fromCode(reader.getIntAttr((short) 49)); /* State */
		player.seat = GamePlayer.SlotType.fromCode(reader.getIntAttr((short) 131)); /* Seat */
		/* A locally joined invited player on an open seat keeps its profile */
		final boolean joinedLocal = player.player != null && player.state == CommandType.PlayerType.INVITED
				&& player.seat == GamePlayer.SlotType.OPEN && player.joinedLocally;
		// Here the seat becomes OCCUPIED while the existing profile, race and joinedLocally flag
		// are kept; the profile just read is dropped.
		if (joinedLocal) {
			player.seat = GamePlayer.SlotType.OCCUPIED;
		} else {
			player.joinedLocally = false;
			player.race = UnitRace.fromCode(reader.getIntAttrOr((short) 179, UnitRace.Invalid.ordinal()));
			player.player = profile;
		}
		// Because joinedLocally stays true only on the joinedLocal path, that path always ends
		// with invited false.
		invite = (player.state == CommandType.PlayerType.INVITED) && (player.player != null) && !player.joinedLocally;
		player.invited = invite;
		/* Team position */
		if (player.game.isTeamMatch()) {
			player.teamPos = (byte) reader.getIntAttrOr((short) 211, Team.mapPriority(player.playerNumber, player.game.teamMatch));
		} else {
			player.teamPos = (byte) player.playerNumber;
		}
	}

	public static void readSlotRange(MarkupReader reader, short tagEnd, Game game) {
		// Flags come from the range's start tag but are applied only after every slot has been
		// read.
		int flags = reader.getIntAttr((short) 124); /* Flags */
		while (!reader.isDocEnd()) {
			int token = reader.nextEvent();
			if (reader.matchesTag(token, (short) 61)) {
				int playerId = reader.getIntAttr((short) 143);
				// Attribute 143 is the slot index and must be below the player count read in
				// readGame.
				GamePlayer player = game.players[playerId];
				GameListResponse.readSlot(reader, player, false);
			} else if (reader.isTagEnd(token, tagEnd)) {
				break;
			}
		}
		game.setFlags(flags);
	}

	/**
	 * Returns an empty list when logged out, null when no tag-6 element sits at depth 2 or the
	 * document ends before its end tag, and otherwise the games in reply order.
	 */
	protected ArrayList<Game> readGameList() {
		if (!canvas.isLoggedIn()) {
			return new ArrayList<Game>();
		}
		xmlParser.setData(responseBody);
		if (!xmlParser.skipToTagAt((short) 6, 2)) {
			return null;
		}
		hasExtras = xmlParser.hasAttr((short) 303);
		playerFlags = xmlParser.getBooleanArray((short) 308); /* Player flags */
		ArrayList<Game> games = new ArrayList<>(20);
		while (!xmlParser.isDocEnd()) {
			int token = xmlParser.nextEvent();
			if (xmlParser.matchesTag(token, (short) 175)) {
				games.add(GameListResponse.readGame(xmlParser, (short) 175));
				continue;
			} else if (xmlParser.isCurrentTag((short) 376)) {
				canvas.loggedPlayer.lastUnits = MapInfo.toArray(CachedResponseRequest.parseEntries(xmlParser));
				continue;
			} else if (GameConfig.isFeatureEnabled() && xmlParser.isCurrentTag((short) 388)) {
				canvas.loggedPlayer.itemMap = CachedResponseRequest.parseItemMap(xmlParser);
				continue;
			} else if (xmlParser.isCurrentTag((short) 380)) {
				SelectMerchStoreDialogScene.setMerchOffers(CachedResponseRequest.parseItemList(xmlParser));
				continue;
			} else if (xmlParser.isCurrentTag((short) 418)) {
				PrivateMessage message = new PrivateMessage();
				message.id = xmlParser.getIntAttr((short) 3);
				message.flags.name = xmlParser.getStringAttr((short) 82);
				message.flags.type = xmlParser.getIntAttr((short) 5);
				message.flags.description = xmlParser.getStringAttr((short) 229);
				message.setFlags(xmlParser.getLongAttrOr((short) 265, 0L));
				message.text = xmlParser.getStringAttr((short) 15);
				message.time = xmlParser.getLongAttr((short) 16);
				message.gameId = xmlParser.getIntAttr((short) 13);
				// The message replaces lastChat only with a name, text and positive time;
				// otherwise it is built and dropped.
				if ((message.flags.name != null) && (message.text != null) && message.time > 0) {
					canvas.loggedPlayer.lastChat = message;
				}
				continue;
			} else {
				if (xmlParser.getDepth() == 3 && xmlParser.isPrevTag((short) 6)) {
					GameLoadRequest.readField(xmlParser, canvas.loggedPlayer, token);
					continue;
				}
			}
			// Only tokens not handled above reach this check; the closing tag 6 ends parsing with
			// the collected list.
			if (xmlParser.isTagEnd(token, (short) 6)) {
				return games;
			}
		}
		return null;
	}
}
