package app.storage;

import app.level.LevelLoader;
import app.level2.BattleSettings;

/**
 * The maps kept on the device rather than in cloud storage: the levels that ship with the game.
 */
public final class LocalLevelStore {

	private LocalLevelStore() {
	}

	/**
	 * Fills the settings from the level file that their map info names; a map without a file is
	 * left as it is.
	 */
	public static void load(BattleSettings game) {
		String fileName = game.mapInfo.fileName;
		if (fileName != null && fileName.length() > 0) {
			LevelLoader.loadInto(game);
		}
	}
}
