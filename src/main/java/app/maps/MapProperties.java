/*
 * An abstract base for map metadata (name, notes, player count, theme, credits, defeat mode,
 * script text and race locks) that also defines the binary format. writeFields always writes the
 * signature 0x13A7, then format version 0x0102, then the fields. readFields rejects any other
 * signature and reads the defeat mode, locks and script only when the stored version is new
 * enough. equals and hashCode compare race locks only for positions below maxPlayers, and neither
 * looks at scriptText.
 */
package app.maps;

import app.battle.DefeatMode;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public abstract class MapProperties extends BinarySerializer implements MapSource {
	/**
	 * Holds the version last read or written; readFields uses it to decide which trailing fields
	 * exist.
	 */
	private short formatVersion = 0x0102;
	public int maxPlayers;
	public String name;
	public String notes;
	public Terrain theme;
	public int creditsPerBase;
	public int creditsAtStart;
	public DefeatMode defeatMode;
	public String scriptText = "";
	public RaceLocks raceLocks = new RaceLocks();

	public static final int[] playerCountOptions = new int[]{2, 3, 4, 6, 8};

	public static final int[] creditsOptions = new int[]{25, 50, 75, 100, 125, 150};

	public MapProperties() {
		resetDefaults();
	}

	public int getMaxPlayers() {
		return maxPlayers;
	}

	public boolean isSmallGame() {
		return maxPlayers == 2 || maxPlayers == 4;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public Terrain getTheme() {
		return theme;
	}

	public void resetDefaults() {
		theme = Terrain.MARS;
		name = "";
		notes = "";
		maxPlayers = 2;
		defeatMode = DefeatMode.BASES;
		creditsAtStart = 0;
		creditsPerBase = 50;
		raceLocks.reset();
	}

	public void setDefeatMode(DefeatMode mode) {
		defeatMode = mode;
	}

	public void setTheme(Terrain value) {
		theme = value;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof MapProperties)) return false;

		MapProperties that = (MapProperties) o;

		if (defeatMode != that.defeatMode) {
			return false;
		}
		if (creditsAtStart != that.creditsAtStart) {
			return false;
		}
		if (creditsPerBase != that.creditsPerBase) {
			return false;
		}
		if (maxPlayers != that.maxPlayers) {
			return false;
		}
		if (!name.equals(that.name)) {
			return false;
		}
		if (!notes.equals(that.notes)) {
			return false;
		}
		if (!theme.equals(that.theme)) {
			return false;
		}
		// Only locks for positions below maxPlayers count, so locks on unused positions do not
		// affect equality.
		return getRaceLockMask() == that.getRaceLockMask();
	}

	public int hashCode() {
		int result = maxPlayers;
		result = 31 * result + name.hashCode();
		result = 31 * result + notes.hashCode();
		result = 31 * result + defeatMode.hashCode();
		result = 31 * result + creditsPerBase;
		result = 31 * result + creditsAtStart;
		result = 31 * result + theme.hashCode();
		result = 31 * result + getRaceLockMask();
		return result;
	}

	@Override
	public void readFields(ByteArrayReader r) {
		short signature = r.readShort();
		if (signature != 0x13A7) {
			// Throws with no message; MapSlotStore.parseInto catches this and resets the map to
			// its defaults.
			throw new RuntimeException();
		}

		formatVersion = r.readShort();
		name = r.readString();
		notes = r.readString();
		// maxPlayers and the theme ordinal are stored in one byte each.
		maxPlayers = r.readByte();
		theme = Terrain.fromOrdinal(r.readByte());
		creditsAtStart = r.readShort();
		creditsPerBase = r.readShort();
		// Version 0x0100 data has no defeat mode, locks or script, so those fields keep whatever
		// they held before the read.
		if (formatVersion >= 0x0101) {
			defeatMode = DefeatMode.fromIndex(r.readInt());
			raceLocks.applyLockBits(r.readInt());
		}
		if (formatVersion >= 0x0102) {
			scriptText = r.readString();
		}
	}

	public String toString() {
		return "MapProperties{" +
				"maxPlayers=" + maxPlayers +
				", name='" + name + '\'' +
				", notes='" + notes + '\'' +
				", creditsPerBase=" + creditsPerBase +
				", creditsAtStart=" + creditsAtStart +
				", defeatMode=" + defeatMode +
				", theme=" + theme +
				", raceLocks=" + Integer.toHexString(getRaceLockMask()) +
				'}';
	}

	@Override
	public void writeFields(ByteArrayWriter w) {
		// Writing always uses the newest version and records it in formatVersion.
		formatVersion = 0x0102;
		w.writeShort((short) 0x13A7);
		w.writeShort(formatVersion);
		w.writeUTF(name);
		w.writeUTF(notes);
		w.writeByte((byte) maxPlayers);
		w.writeByte((byte) theme.ordinal());
		// Credits are written as shorts, so only values from -32768 to 32767 survive a round trip.
		w.writeShort((short) creditsAtStart);
		w.writeShort((short) creditsPerBase);
		w.writeInt(defeatMode.ordinal());
		w.writeInt(raceLocks.getMask());
		w.writeUTF(scriptText);
	}

	public int getCreditsAtStart() {
		return creditsAtStart;
	}

	public int getCreditsPerBase() {
		return creditsPerBase;
	}

	public DefeatMode getDefeatMode() {
		return defeatMode;
	}

	public int getRaceLockMask() {
		// ORs the lock nibbles of positions 0 to maxPlayers - 1.
		return raceLocks.getMaskUpTo(maxPlayers);
	}
}
