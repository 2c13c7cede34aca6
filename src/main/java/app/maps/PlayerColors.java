/*
 * Keeps one 4-bit palette choice per index in the int def, eight nibbles in all. load takes the
 * low 32 bits of command.palettes for the player or the high 32 for the opponent, and saveTo
 * writes def back into the same half. Bit value 8 marks a palette and normalizePalette strips it.
 * Defaults come from Terrain when no palette item is owned, or when def is zero.
 */
package app.maps;

import app.battle.CommandType;
import app.level2.BattleSettings;
import app.shop2.ItemType;

public class PlayerColors {
	private final boolean isPlayer;
	public int def;

	public PlayerColors() {
		this(0);
	}

	public PlayerColors(int packedPalettes) {
		this(packedPalettes, false);
	}

	public PlayerColors(int packedPalettes, boolean isPlayer) {
		this.def = packedPalettes;
		this.isPlayer = isPlayer;
	}

	public static boolean hasDifferentPalette(int playerIndex, int opponentIndex) {
		return normalizePalette(playerIndex) != normalizePalette(opponentIndex);
	}

	public static int normalizePalette(int paletteId) {
		// Keeps the low three bits, so 11 and 3 both normalize to 3.
		return paletteId & 7;
	}

	public static int markPalette(int paletteId) {
		return paletteId | 8;
	}


	public static PlayerColors load(CommandType command, boolean isPlayerOrNot) {
		// Shifting by 0 or 32 and then casting to int keeps the requested half.
		int packedPalettes = (int) (command.palettes >> (isPlayerOrNot ? 0 : 32));

		ItemType itemType = isPlayerOrNot ? ItemType.CHOOSE_PLAYER_PALETTE : ItemType.CHOOSE_OPPONENT_PALETTE;

		PlayerColors playerColors = new PlayerColors(packedPalettes, isPlayerOrNot);

		if (!command.hasItem(itemType.id)) {
			// give default colors if no color is saved:
			playerColors.applyDefaults();
		}

		return playerColors;
	}

	public int getPalette(int terrainIndex) {
		int shift = terrainIndex * 4;

		// Index 2 reads bits 8 to 11, so def 0x00000A00 gives 10.
		return (def >> shift) & 0x0F;
	}

	public int getPaletteFor(Terrain terrain) {
		return getPalette(terrain.ordinal());
	}

	// player palettes are kept in the low 32 bits, opponent palettes in the high 32 bits
	public void saveTo(CommandType command) {
		long mask = isPlayer ? 0x00000000FFFFFFFFL : 0xFFFFFFFF00000000L;
		long invMask = isPlayer ? 0xFFFFFFFF00000000L : 0x00000000FFFFFFFFL;
		// Clears the owned half, then ORs in def shifted into it, leaving the other side's
		// palettes untouched.
		command.palettes = (command.palettes & invMask) | (((long) def << (isPlayer ? 0 : 32)) & mask);
	}

	public void setPalette(int index, int colorChoiceIndex) {
		final int shiftAmount = index * 4;
		final int mask = 15 << shiftAmount;
		// colorChoiceIndex must be 0 to 15; larger values are not masked and would spill into the
		// next nibble.
		this.def = (colorChoiceIndex << shiftAmount) | (this.def & ~mask);
	}

	public void setPaletteFor(Terrain terrain, int colorChoiceIndex) {
		setPalette(terrain.ordinal(), colorChoiceIndex);
	}

	public void initFrom(BattleSettings battleSettings) {
		// initialize with default palettes
		if (this.def == 0) {
			Terrain terrain = battleSettings.getTerrain();
			for (int i = 0; i < battleSettings.getPlayerCount(); ++i) {
				this.setPalette(i, terrain.getDefaultPalette(i));
			}
		}
	}

	public void applyDefaults() {
		// give default colors if no color is saved:
		for (Terrain terrain : Terrain.values()) {
			// The player gets scheme 0's index marked with +8; the opponent gets scheme 1's index
			// unmarked.
			setPaletteFor(terrain, isPlayer ? terrain.getColorScheme(0).getIndex() + 8 : terrain.getColorScheme(1).getIndex());
		}
	}

	public String toString() {
		String str = "PlayerColors{";
		for (int i = 0; i < 8; ++i) {
			str += (i == 0 ? "" : ",") + "pos:" + i + "=palette:" + getPalette(i);
		}
		return str + "}";
	}
}
