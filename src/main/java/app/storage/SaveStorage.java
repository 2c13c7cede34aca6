package app.storage;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

/**
 * The numbered save slots and named save files of the device, one file each in a folder of the
 * local storage. A slot that was never written, or was deleted, reads as null.
 */
public class SaveStorage {
	private final FileHandle directory;

	public SaveStorage() {
		this(Gdx.files.local("saves"));
	}

	public SaveStorage(FileHandle directory) {
		this.directory = directory;
	}

	private FileHandle slotFile(int slot) {
		return directory.child("slot" + slot + ".dat");
	}

	private FileHandle namedFile(String name) {
		return directory.child(name.replace('/', '_'));
	}

	private static byte[] readFile(FileHandle file) {
		try {
			return file.exists() ? file.readBytes() : null;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	public byte[] read(int slot) {
		return readFile(slotFile(slot));
	}

	/**
	 * A null data deletes the slot.
	 */
	public void write(int slot, byte[] data) {
		if (data == null) {
			delete(slot);
			return;
		}
		slotFile(slot).writeBytes(data, false);
	}

	public void delete(int slot) {
		slotFile(slot).delete();
	}

	public boolean exists(int slot) {
		return slotFile(slot).exists();
	}

	/**
	 * Folder of downloaded files, relative to the local storage.
	 */
	public String getCacheDirectory() {
		return "cache";
	}

	public byte[] read(String name) {
		return readFile(namedFile(name));
	}

	/**
	 * A null data deletes the file.
	 */
	public void write(String name, byte[] data) {
		if (data == null) {
			delete(name);
			return;
		}
		namedFile(name).writeBytes(data, false);
	}

	public void delete(String name) {
		namedFile(name).delete();
	}
}
