/*
 * Loads a battle map's settings, using data already on the device when it can and falling back to
 * the server (command 26). needsConnection decides whether the server is needed: it checks the
 * grid, then local or cloud storage, and can also check the data's age. When the server is needed,
 * buildRequestPayload sends the map's server id and hasPayload parses the reply into the same
 * BattleSettings through readGame. A complete parse of a user map is written back to cloud storage
 * with the current time, which later expiry checks read. getGame returns that one object, however
 * it was filled.
 */
package app.request2;

import app.battle.CommandType;
import app.battle.DefeatMode;
import app.command.ServerCommand;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.Tile;
import app.level2.MapInfo;
import app.level2.TileType;
import app.maps.Terrain;
import app.storage.LocalLevelStore;
import protocol.Request;
import protocol.RequestNode;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import app.render.AppInstance;

public class LoadGameRequest extends ServerCommand {

	private final BattleSettings game;

	// when set, the locally stored data is not checked
	private boolean skipCheck;

	// when set, locally stored data older than two days is not used
	private boolean checkExpiry;

	public LoadGameRequest(MapInfo map) {
		super((byte) 26);
		this.sceneMode = 328;
		// Remote maps start from a new BattleSettings; others are read from their level or map file.
		if (map.userMap) {
			game = new BattleSettings(map);
		} else {
			game = LevelRegistry.loadLevelOrMap(map.fileName);
		}
	}

	/**
	 * The id is looked up among known levels first, so a known MapInfo is reused; the settings
	 * here are always built new rather than read from a level file.
	 */
	public LoadGameRequest(int mapServerId) {
		super((byte) 26);
		this.sceneMode =  328;

		// Find the existing MapInfo or create a skeleton.
		MapInfo map = LevelRegistry.findLevelById(mapServerId);
		if (map == null) {
			map = MapInfo.forId(mapServerId, "UNKNOWN");
		}
		game = new BattleSettings(map);
	}

	/**
	 * Writing null under the map's cloud key clears the stored copy; a map with no key is left
	 * alone.
	 */
	public static void clearCloudSave(BattleSettings game) {
		String key = game.getCloudKey();
		if (key != null) {
			AppInstance.getInstance()
					.getCloudStorage()
					.write(key, null);
		}
	}

	/**
	 * 1000*60*60*24*2 = 172,800,000 ms, so data stamped at time T counts as recent until T +
	 * 172,800,000.
	 */
	private boolean isRecent() {
		return game.getTimestamp() + 1000l * 60 * 60 * 24 * 2 > System.currentTimeMillis();
	}

	/**
	 * With no cloud key the settings are filled from local storage and count as found. With a key,
	 * a non-null cloud read is deserialized into them. A null read gives false. An exception
	 * deletes the cloud entry and also gives false, which makes needsConnection ask the server.
	 */
	private boolean loadGameData() {
		String key = game.getCloudKey();
		try {
			if (key == null) {
				// no cloud key, so use local data
				LocalLevelStore.load(game);
				return true;
			}

			byte[] data = AppInstance.getInstance()
					.getCloudStorage()
					.read(key);
			if (data != null) {
				game.deserialize(data);
				return true;
			}
		} catch (Exception e) { e.printStackTrace(); AppInstance.getInstance()
				.getCloudStorage()
				.delete(key);
		}
		return false;
	}

	private boolean loadOrFetch() {
		if (loadGameData()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean needsConnection() {
		// An empty file name sets skipCheck on this instance for good, so every later call also
		// asks the server.
		if (game.mapInfo.fileName.isEmpty()) {
			skipCheck = true;
		}
		if (skipCheck) {
			return true;
		}

		// Trace of the result: no data found gives true (connect). Data found with checkExpiry off
		// gives false. Data found with checkExpiry on gives false only while isRecent holds, so
		// data saved three days ago gives true.
		boolean result = game.hasCustomGrid();
		if (!result) {
			result = loadOrFetch();
		}

		return !(result ? (checkExpiry ? isRecent() : true) : false);
	}

	private boolean loadAndParse(BattleSettings game) {
		// The settings are reset before the reply is read into them. If skipToTagAt cannot reach
		// tag 51 at 3, readGame never runs and hasPayload reports false.
		game.resetAll();
		xmlParser.setData(responseBody);
		return xmlParser.skipToTagAt((short) 51, 3)
				&& readGame(xmlParser, game); // read the level
	}

	@Override
	protected Request buildRequestPayload() {
		Request request = buildRequest(commandType);
		RequestNode body = addRootNode(request);
		addIntChild(body, (short) 79, game.mapInfo.serverId);
		return request;
	}

	@Override
	public boolean hasPayload() {
		return loadAndParse(game);
	}

	/**
	 * Reads every field from attributes of the current tag, so it must run before nextEvent moves
	 * on. A visibility index outside CardKind's values throws ArrayIndexOutOfBoundsException. The
	 * name changes only when its attribute is present.
	 */
	private static void readHeader(MarkupReader xmlParser, BattleSettings game) {
		// read the level dimensions
		game.setSize( (short) xmlParser.getIntAttr((short) 53),
				(short) xmlParser.getIntAttr((short) 54));
		game.mapInfo.setVisibility(BattleSettings.CardKind.values()[xmlParser.getIntAttr((short) 123)]);
		// The map's starting credits and credits per base travel as capture and income.
		game.timeLimit = xmlParser.getIntAttr((short) 193);
		game.playerCount = (short) xmlParser.getIntAttr((short) 60);
		game.unitLimit = xmlParser.getIntAttr((short) 153);
		game.defeatMode = DefeatMode.fromIndex(xmlParser.getIntAttr((short) 52));
		game.description = xmlParser.getStringAttr((short) 236);
		game.extra = xmlParser.getStringAttr((short) 414);
		BattleSettings.Polarity mapType = BattleSettings.Polarity.fromIndex( xmlParser.getIntAttr((short) 64) );
		UiFactory.getCanvas().mapFeedbackHelper.setFeedback( game.mapInfo, mapType );
		String tmpStr = xmlParser.getStringAttr((short) 113);
		if (tmpStr!=null) {
			game.mapInfo.setName(tmpStr);
		}
		game.mapInfo.maxPlayers = game.playerCount;
		game.mapInfo.type = BattleSettings.MapType.fromIndex( xmlParser.getIntAttr((short) 97) );
		game.mapInfo.setTerrain(Terrain.fromOrdinal( xmlParser.getIntAttr((short) 184) ));
		game.mapInfo.official = xmlParser.hasAttr((short) 206);
		game.mapInfo.cached = xmlParser.hasAttr((short) 258);
		game.mapInfo.promoted = xmlParser.getIntAttr((short) 140);
		game.mapInfo.width = (short) xmlParser.getIntAttr((short) 234);
		game.mapInfo.height = (short) xmlParser.getIntAttr((short) 235);
	}

	/**
	 * The cell is stored at grid[column][row]. A position outside the grid returns null and places
	 * nothing; for example, column 10 on a 10-column grid.
	 */
	private static Tile readUnit(MarkupReader xmlParser, BattleSettings game) {
		int column = xmlParser.getIntAttr((short) 23);
		int row    = xmlParser.getIntAttr((short) 24);
		byte typeId = (byte)xmlParser.getIntAttr((short) 26);
		Tile[][] cells = game.getGrid();
		if (column < 0 || column >= cells.length
				|| row < 0 || row >= cells[column].length) {
			return null;
		}
		Tile u = new Tile( TileType.forId(typeId), column, row);
		cells[column][row] = u;
		return u;
	}

	/**
	 * Builds a new CommandType from the current tag's attributes; a missing id attribute gives 0.
	 */
	private static CommandType readMetadata(MarkupReader xmlParser) {
		CommandType metadata = new CommandType();
		// read the user id
		metadata.id = xmlParser.getIntAttrOr( (short) 5, 0 );
		metadata.name = xmlParser.getStringAttr( (short) 20 );
		metadata.ranking = xmlParser.getIntAttr( (short) 55 );
		metadata.language = xmlParser.getStringAttr( (short) 229 );
		metadata.rank = xmlParser.getIntAttr( (short) 265 );
		return metadata;
	}

	/**
	 * Walks parser events, dispatching on each start tag, until end tag 51. Tags 121 and 27 attach
	 * to the cell from the latest tag 22, so they are dropped when no such cell came first or it
	 * fell outside the grid. Only reaching end tag 51 returns true and saves; event 1 or rejected
	 * 387 text returns false.
	 */
	public static boolean readGame(MarkupReader xmlParser, BattleSettings game) {
		readHeader(xmlParser, game);
	
		Tile latestUnit = null; // cell that the following orders refer to
		boolean finished = false;
		while (!finished) {
			int xmlTag = xmlParser.nextEvent();
			if (xmlParser.matchesTag(xmlTag, (short) 61)) {
				game.commandType = readMetadata(xmlParser);
			}
			else if (xmlParser.matchesTag(xmlTag, (short) 387)) {
				final String teams = xmlParser.readText();
				if (teams!= null && teams.length()>0) {
					// A false here aborts the parse with false, before the end tag and before any
					// save.
					if (!game.applyCustomStats(teams))
						return false;
				}
			} else if (xmlParser.matchesTag(xmlTag, (short) 366)) {
				final String token = xmlParser.readText();
				if (token.length() > 0)
					game.setMissionData(token);
			}
			else if (xmlParser.matchesTag(xmlTag, (short) 22)) {
				latestUnit = readUnit(xmlParser, game);
			}
			else if (xmlParser.matchesTag(xmlTag, (short) 121) && latestUnit!=null) {
				// A unit of the player slot and unit type given here stands on latestUnit's cell.
				// addUnitPosition takes column before row.
				short targetedR  = (short)xmlParser.getIntAttr((short) 188);
				short targetedC  = (short)xmlParser.getIntAttr((short) 137);
				int fromR = latestUnit.position.row;
				int fromC = latestUnit.position.column;
				game.addUnitPosition(targetedC, targetedR, fromC, fromR);
			}
			else if (xmlParser.matchesTag(xmlTag, (short) 27) && latestUnit!=null) {
				// The base position combines this order id with latestUnit's column and row.
				short orderID = (short)xmlParser.getIntAttr((short) 3);
				int row = latestUnit.position.row;
				int column = latestUnit.position.column;
				game.addBasePosition(orderID, column, row);
			}
			else if (xmlParser.isTagEnd(xmlTag, (short) 51)) {
				finished = true;
			}
			else if (xmlTag == 1) {
				break;
			}
		}

		if (finished) {
			saveToCloud(game); // save the values from the server to the phone
		}

		return finished;
	}

	/**
	 * Only user maps are saved, and the timestamp set here is what isRecent measures against. The
	 * key is copied into mapInfo even when null. Exceptions are printed and swallowed, so readGame
	 * still returns true.
	 */
	public static void saveToCloud(BattleSettings game) {
		try {
			if (game.mapInfo.userMap) {
				game.setTimestamp(System.currentTimeMillis());
				byte[] data = game.serialize();
				String key = game.getCloudKey();
				game.mapInfo.cloudKey = key;
				if (key != null) {
					AppInstance.getInstance()
							.getCloudStorage()
							.write(key, data);
				}
			}
		} catch (Exception e) { e.printStackTrace(); }
	}

	public BattleSettings getGame() {
		return game;
	}

	/**
	 * This takes effect only if called before needsConnection.
	 */
	public void setSkipCheck(boolean skipCheck) {
		this.skipCheck = skipCheck;
	}

	/**
	 * Must be set before needsConnection, which is where the age check happens.
	 */
	public void setCheckExpiry(boolean checkExpiry) {
		this.checkExpiry = checkExpiry;
	}
}
