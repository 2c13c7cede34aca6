/*
 * A row showing a game's map; activating it opens the map dialog and clears the selection once
 * that dialog unloads.
 */
package calnenix.menu;

import app.battle.Game;

import app.level2.MapInfo;

import app.ui3.UiFactory;

import game.scene.Scene;

import game.scene.SceneManager;

import calnenix.scene.game.MapInteractionDialogScene;

public class MapInteractionMenuItem extends MenuItem {

	public final MapInfo map;
	private boolean enabled = true;

	/**
	 * Online games show describeBasic() and are enabled. Offline games show only the map name and
	 * are disabled, so the scene's observer skips them.
	 */
	public static MapInteractionMenuItem create(Game game) {
		final UiFactory ui = UiFactory.getInstance2();
		final MapInfo map = game.getMap().mapInfo;
		final String val = game.isOnline() ? map.describeBasic() : map.name;
		final MapInteractionMenuItem item = new MapInteractionMenuItem(map, ui.getLocalizedText(275), val);
		item.setEnabled(game.isOnline());
		return item;
	}

	public MapInteractionMenuItem(MapInfo map, String label, String mapDescription) {
		super(label, mapDescription);
		labelScale = 1f;
		this.map = map;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	@Override
	public void activate(GameListScene scene) {
		// activate does not check enabled itself; the row stays selected while the dialog is open.
		final Scene dialog = new MapInteractionDialogScene(map);
		dialog.onUnload = new Runnable() {
			public void run() {
				scene.getModel().setSelectedIndex(-1);
			}
		};
		SceneManager.pushScene(dialog);
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}
}
