/*
 * Holds a map's title, subtitle and caption, fixed when constructed.
 */
package app.level2;

public class MapLabels {
	private final String title;
	private final String subtitle;
	private final String caption;
	public MapLabels(String title, String subtitle, String caption) {
		this.title = title;
		this.subtitle = subtitle;
		this.caption = caption;
	}
}
