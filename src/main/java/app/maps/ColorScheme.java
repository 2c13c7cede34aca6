/*
 * An enum of player colour choices, each holding a fill and a stroke colour packed as 0xRRGGBB,
 * two packed HSV values and a display label. packRgb and packHsv build those ints, and hueOf,
 * saturationOf and brightnessOf turn a packed HSV value back into fractions. getIndex returns the
 * ordinal, and PlayerColors stores that ordinal in its palette nibbles, so reordering the
 * constants changes what stored palettes mean.
 */
package app.maps;

public enum ColorScheme {
	BLUE(packRgb(0x89, 0xB4, 0xFF), packRgb(0x82, 0xD3, 0xEF), packHsv(195, 46, 94), packHsv(60, 100, 100), "Sky blue"),
	RED(packRgb(0xFD, 0x63, 0x5F), packRgb(0xD5, 0x54, 0x4C), packHsv(0, 72, 95), packHsv(60, 100, 100), "Red valencia"),
	GREEN(packRgb(0x98, 0xFF, 0x89), packRgb(0x7C, 0xA0, 0x6E), packHsv(112, 64, 75), packHsv(60, 100, 100), "Green amulet"),
	YELLOW(packRgb(0xFF, 0xF2, 0x91), packRgb(0xE4, 0xE9, 0x67), packHsv(55, 82, 100), packHsv(60, 0, 0), "Yellow golden fizz"),
	WHITE(packRgb(0xDC, 0xE0, 0xE1), packRgb(0xED, 0xED, 0xED), packHsv(288, 92, 93), packHsv(60, 0, 0), "White"),
	ORANGE(packRgb(0xF8, 0x97, 0x41), packRgb(0xD3, 0xAB, 0x03), packHsv(48, 100, 85), packHsv(60, 0, 0), "Orange gamboge"),
	CYAN(packRgb(0x89, 0xFC, 0xFF), packRgb(0x75, 0xD1, 0xC5), packHsv(172, 84, 86), packHsv(60, 0, 0), "Cyan downy"),
	BLACK(packRgb(0x00, 0x00, 0x00), packRgb(0x84, 0x67, 0x54), packHsv(145, 88, 86), packHsv(60, 100, 80), "Black cement"),

	/**
	 * The eight PAID_ constants take ordinals 8 to 15, after the eight base ones at 0 to 7, so all
	 * sixteen indexes fit in a 4-bit nibble; for each of them fill and stroke are the same colour.
	 */
	PAID_BLUE(packRgb(0x4b, 0x52, 0xd1), packRgb(0x4b, 0x52, 0xd1), packHsv(224, 79, 91), packHsv(60, 100, 80), "Free speech dark blue"),
	PAID_RED(packRgb(0xaa, 0x31, 0x47), packRgb(0xaa, 0x31, 0x47), packHsv(347, 96, 82), packHsv(50, 100, 80), "Red medium carmine"),
	PAID_GREEN(packRgb(0x76, 0x94, 0x08), packRgb(0x76, 0x94, 0x08), packHsv(73, 93, 75), packHsv(50, 0, 0), "Green olive"),
	PAID_YELLOW(packRgb(0xEC, 0xCE, 0x81), packRgb(0xEC, 0xCE, 0x81), packHsv(25, 90, 90), packHsv(50, 0, 0), "Yellow marzipan"),
	PAID_WHITE(packRgb(0xED, 0xED, 0xED), packRgb(0xED, 0xED, 0xED), packHsv(69, 87, 92), packHsv(50, 0, 0), "Smoke"),
	PAID_ORANGE(packRgb(0xC0, 0x6A, 0x05), packRgb(0xC0, 0x6A, 0x05), packHsv(37, 93, 92), packHsv(50, 0, 0), "Orange tawny"),
	PAID_CYAN(packRgb(0xEB, 0x7F, 0xCE), packRgb(0xEB, 0x7F, 0xCE), packHsv(316, 71, 91), packHsv(50, 0, 0), "Violet"),
	PAID_BLACK(packRgb(0x5F, 0x5F, 0x77), packRgb(0x5F, 0x5F, 0x77), packHsv(244, 71, 92), packHsv(60, 100, 100), "Black comet");

	public final String label;
	public final int fillRgb;
	public final int strokeRgb;
	public final int hsvPrimary;
	public final int hsvSecondary;

	/**
	 * color01 becomes fillRgb and color2 becomes strokeRgb.
	 */
	ColorScheme(int color01, int color2, int hsvPrimary, int hsvSecondary, String label) {
		this.fillRgb = color01;
		this.strokeRgb = color2;
		this.hsvPrimary = hsvPrimary;
		this.hsvSecondary = hsvSecondary;
		this.label = label;
	}

	public static int packHsv(int hue, int saturation, int brightness) {
		// Hue takes the upper 16 bits and saturation and brightness one byte each, so packHsv(195,
		// 46, 94) gives (195 << 16) + (46 << 8) + 94.
		return ((hue & 0xffff) << 16) + ((saturation & 0xff) << 8) + (brightness & 0xff);
	}

	public static float hueOf(int rgbColorScheme) {
		// Reads the hue from the upper 16 bits of a packHsv value, despite the parameter name, and
		// scales degrees to 0..1; 195 gives about 0.542.
		return ((rgbColorScheme & 0xffff0000) >> 16) / 360f;
	}

	public static float saturationOf(int rgbColorScheme) {
		// Saturation is stored as a percentage, so 46 becomes 0.46.
		return ((rgbColorScheme & 0x0000ff00) >> 8) / 100f;
	}

	public static int packRgb(int red, int green, int blue) {
		// Each channel is masked to a byte first, so packRgb(0x89, 0xB4, 0xFF) gives 0x89B4FF.
		return ((red & 0xFF) << 16) + ((green & 0xFF) << 8) + (blue & 0xFF);
	}

	public static float brightnessOf(int rgbColorScheme) {
		// Brightness is the low byte as a percentage, so 94 becomes 0.94.
		return ((rgbColorScheme & 0x00ff)) / 100f;
	}

	public int getHsvPrimary() {
		return hsvPrimary;
	}

	public int getIndex() {
		return this.ordinal();
	}
}
