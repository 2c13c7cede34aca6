/*
 * Holds eight RaceLock positions and converts them to and from one packed int: applyLockBits
 * decodes every nibble, and getMask and getMaskUpTo OR the encoded nibbles back together. describe
 * builds a line per position, or a compact string, from UI strings and race glyphs. reset unlocks
 * every position, but the races stay as they were.
 */
package app.maps;

import app.battle.UnitRace;
import app.chat2.ChatText;
import app.ui3.UiFactory;

public class RaceLocks {
	public final RaceLock[] locks = new RaceLock[8];

	public RaceLocks() {
		for (int i = 0; i < locks.length; i++) {
			RaceLock lock = new RaceLock(i);
			// Position i starts with PLAYABLE[i mod PLAYABLE.length].
			lock.race = UnitRace.PLAYABLE[(i) % UnitRace.PLAYABLE.length];
			locks[i] = lock;
		}
	}

	public RaceLocks applyLockBits(int packedLocks) {
		for (RaceLock lock : locks) {
			lock.decodeFrom(packedLocks);
		}

		return this;
	}

	public String describeLocks(int playerCount, Terrain theme) {
		return describe(playerCount, theme, false);
	}

	public String describeLocksCompact(int playerCount, Terrain theme) {
		return describe(playerCount, theme, true);
	}

	public String describe(int playerCount, Terrain theme, boolean compact) {
		UiFactory ui = UiFactory.getInstance2();
		String description = "";
		// playerCount must not exceed 8, the length of locks.
		for (int i = 0; i < playerCount; ++i) {
			RaceLock lock = locks[i];

			if (!compact) {
				description += ui.getString(404) + " " + (i + 1) + ": ";
			}

			if (description.length() > 0) {
				description += "";
			}

			if (lock.locked) {
				// A locked position shows its race glyph drawn with the theme's default palette
				// for that position.
				description += ChatText.glyphForVariant(lock.race, theme.getDefaultPalette(lock.position));
			} else {
				description += compact ? "*" : ui.getString(824);
			}

			if (!compact) {
				description += "\n";
			}
		}

		return description;
	}

	public String describeAllTitans() {
		String description = "";
		for (RaceLock lock : locks) {
			// Gives one Titans glyph per lock, eight in all, whatever each lock's state.
			description += ChatText.glyphForVariant(UnitRace.Titans, 0);
		}
		return description;
	}

	public boolean isLocked(int position) {
		// True when any position below the argument is locked; isLocked(3) checks positions 0, 1
		// and 2.
		return getMaskUpTo(position) != 0;
	}

	public void reset() {
		applyLockBits(0);
	}

	public int getMask() {
		return getMaskUpTo(locks.length);
	}

	/**
	 * maxPlayers above 8 indexes past locks. For example, position 2 locked with a race of
	 * ordinal 3 contributes 0x300.
	 */
	public int getMaskUpTo(int maxPlayers) {
		int mask = 0;
		for (int i = 0; i < maxPlayers; ++i) {
			mask |= locks[i].encodeBits();
		}
		return mask;
	}

	public String toString() {
		String description = "";
		for (RaceLock lock : locks) {
			// A locked position shows its race's initial and an unlocked one shows '*'.
			description += lock.locked ? lock.race.initial : '*';
		}
		return description;
	}

}
