/*
 * Loads and saves GameMap data. Slots 0 to 4 map to storage keys 16 to 20, and named maps are read
 * from assets first, then from storage under the same name. parseInto resets the map before
 * reading and again on any failure, so the target never keeps partly read data.
 */
package app.maps;

import app.asset.AssetLoader;
import com.badlogic.gdx.Gdx;
import app.io.ByteArrayReader;
import app.render.AppInstance;
import app.storage.SaveStorage;
import app.ui3.UiFactory;

public class MapSlotStore {
	private boolean parseInto(GameMap target, byte[] data) {
		// Data shorter than 4 bytes, the size of the signature plus the version, is rejected
		// before the reset, so the target stays unchanged.
		if (data == null || data.length < 4) return false;
		try {
			target.resetDefaults();
			target.readFields(new ByteArrayReader(data));
			return true;
		} catch (Throwable t) {
			target.resetDefaults();
			t.printStackTrace();
			return false;
		}
	}

	public boolean loadSlot(GameMap target, int slot) {
		if (slot < 0 || slot >= 5) return false;
		byte[] bytes = AppInstance.getInstance().getStorage().read(16 + slot);
		// The slot is set as the turn before parsing, so it is set even when the load fails.
		target.setTurn(slot);
		return parseInto(target, bytes);
	}

	public boolean loadNamed(GameMap target, String fileName) {
		try {
			byte[] bytes = AssetLoader.readBytes(fileName);
			return parseInto(target, bytes);
		} catch (Exception ignored) {
			SaveStorage storage = AppInstance.getInstance().getStorage();
			byte[] stored = storage.read(fileName);
			return parseInto(target, stored);
		}
	}

	public void saveSlot(GameMap source, int slot) {
		if (slot < 0 || slot >= 5) return;
		AppInstance.getInstance().getStorage().write(16 + slot, source.serialize());
		// Records the slot under "LastSavedMapSlot" in the logged player's settings.
		UiFactory.getCanvas().loggedPlayer.getSettings().put("LastSavedMapSlot", slot);
	}

	public boolean matchesStored(GameMap source, String fileName) {
		byte[] current = source.serialize();
		// Written to the local file of that name; a failed write gives false.
		try {
			// Overwrites the file rather than appending; no comparison with earlier contents takes
			// place.
			Gdx.files.local(fileName).writeBytes(current, false);
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return false;
		}
	}
}
