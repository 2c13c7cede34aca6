package app.screen;

import app.ui3.UiFactory;

/**
 * Space kept free at the screen edges for a display cut-out, as last read by refresh.
 */
public final class ScreenInsets {
	/** The inset that widgets add along their edge; 0 where the screen has none. */
	public static float edgeOffset;

	private ScreenInsets() {
	}

	/**
	 * Takes the current safe-area offset that the platform hands the UI factory.
	 */
	public static void refresh() {
		edgeOffset = UiFactory.extraOffsetX;
	}
}
