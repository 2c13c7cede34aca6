/*
 * The lock for one player position, stored in the nibble at bits position*4 of a packed int, where
 * a nonzero nibble means locked to the race with that code.
 */
package app.maps;

import app.battle.UnitRace;

public class RaceLock {
	public final int position;
	public boolean locked;
	public UnitRace race = UnitRace.Sapiens;

	public RaceLock(int position) {
		this.position = position;
	}

	public RaceLock decodeFrom(int packedLocks) {
		int bits = (packedLocks >> (position * 4)) & 0xF;
		locked = bits != 0;
		if (locked) {
			race = UnitRace.fromCode(bits);
		}

		return this;
	}

	public void lockTo(UnitRace race) {
		this.locked = true;
		this.race = race;
	}

	public int encodeBits() {
		// decodeFrom treats a zero nibble as unlocked, so a lock survives a round trip only if its
		// race ordinal is nonzero.
		return locked ? race.ordinal() << (position * 4) : 0;
	}

	public String toString() {
		return "RaceLock{" +
				"position=" + position +
				", locked=" + locked +
				", race=" + race +
				'}';
	}
}
