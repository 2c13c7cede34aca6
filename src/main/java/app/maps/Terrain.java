package app.maps;

import anim.Drawable2;
import anim.GobSet;
import app.ui3.UiFactory;

/**
 * The map's theme: its tilesets, its icon and glyph in text, and the colours its players get by
 * default. Maps store it by ordinal, so the order must not change.
 */
public enum Terrain {
	SPRING("tiles/tiles_spring.rsc", 0, ColorScheme.BLUE, ColorScheme.RED, ColorScheme.GREEN, ColorScheme.YELLOW, ColorScheme.WHITE, ColorScheme.ORANGE, ColorScheme.CYAN, ColorScheme.BLACK),
	WINTER("tiles/tiles_winter.rsc", 1, ColorScheme.RED, ColorScheme.BLUE, ColorScheme.GREEN, ColorScheme.ORANGE, ColorScheme.BLACK, ColorScheme.YELLOW, ColorScheme.CYAN, ColorScheme.WHITE),
	MARS("tiles/tiles_mars.rsc", 2, ColorScheme.CYAN, ColorScheme.YELLOW, ColorScheme.BLUE, ColorScheme.GREEN, ColorScheme.WHITE, ColorScheme.RED, ColorScheme.ORANGE, ColorScheme.BLACK),
	VOLCANO("tiles/tiles_volcano.rsc", 3, ColorScheme.BLUE, ColorScheme.YELLOW, ColorScheme.GREEN, ColorScheme.CYAN, ColorScheme.WHITE, ColorScheme.RED, ColorScheme.ORANGE, ColorScheme.BLACK),
	OASIS("tiles/tiles_oasis.rsc", 4, ColorScheme.BLUE, ColorScheme.RED, ColorScheme.GREEN, ColorScheme.BLACK, ColorScheme.WHITE, ColorScheme.CYAN, ColorScheme.ORANGE, ColorScheme.YELLOW);

	/**
	 * Frames of one zoom level in the terrain atlas: one for each tile type.
	 */
	public static final int zoomStep = 18;
	/**
	 * The first of the five free glyph codes that text uses for the themes.
	 */
	private static final int FIRST_GLYPH = 10272;
	/**
	 * The first icon of the themes in the icon sheet.
	 */
	private static final int FIRST_ICON = 112;

	/**
	 * Tint of the theme's tile overlays; white leaves them as drawn.
	 */
	public final int flags = -1;
	public final String tilesetPath;
	public final int glyph;
	public final int iconIndex;
	private final ColorScheme[] colorSchemes;

	Terrain(String tilesetPath, int index, ColorScheme... colorSchemes) {
		this.tilesetPath = tilesetPath;
		this.glyph = FIRST_GLYPH + index;
		this.iconIndex = FIRST_ICON + index;
		this.colorSchemes = colorSchemes;
	}

	/**
	 * An ordinal out of range gives the default theme.
	 */
	public static Terrain fromOrdinal(int ordinal) {
		Terrain[] all = values();
		return ordinal >= 0 && ordinal < all.length ? all[ordinal] : getDefault();
	}

	public static Terrain getDefault() {
		return SPRING;
	}

	/**
	 * The theme after this one, the first after the last.
	 */
	public Terrain next() {
		Terrain[] all = values();
		return all[(ordinal() + 1) % all.length];
	}

	/**
	 * The overlay tiles of this theme.
	 */
	public GobSet getAnimation() {
		return UiFactory.getInstance2().tilesetCache.seasonTileset(this);
	}

	/**
	 * The base tiles of this theme.
	 */
	public GobSet getSecondaryAnimation() {
		return UiFactory.getInstance2().tilesetCache.pathTileset(this);
	}

	/**
	 * Drawn tile size in pixels: the full 160, or half of it.
	 */
	public int getTileSize(boolean large) {
		return large ? 160 : 80;
	}

	public char getGlyph() {
		return (char) glyph;
	}

	public Drawable2 getIcon() {
		return UiFactory.getInstance2().iconSheet.getGob(iconIndex);
	}

	/**
	 * Scheme of player slot i on this theme; slot 0 is the player's, slot 1 the opponent's.
	 */
	public ColorScheme getColorScheme(int slot) {
		return colorSchemes[slot % colorSchemes.length];
	}

	public int getDefaultPalette(int slot) {
		return getColorScheme(slot).getIndex();
	}
}
