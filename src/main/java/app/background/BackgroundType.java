package app.background;

/**
 * The pictures that full-screen scenes download and draw behind their content. The id is the
 * alpha the picture is drawn with, so None draws nothing.
 */
public enum BackgroundType {
    None(0, null),
    GalaxyLowDef(255, "title_screens/galaxy_low.jpg"),
    GalaxyHighDef(255, "title_screens/galaxy_high.jpg"),
    Fight2vs2(160, "title_screens/fight_2vs2.jpg");

    public final int id;
    private final String url;

    BackgroundType(int id, String url) {
        this.id = id;
        this.url = url;
    }

    /** Path of the picture on the download server. */
    public String getUrl() {
        return url;
    }

    public String getPath() {
        return url;
    }
}
