package app.layout;

/**
 * A key and its value: a text replacement, a glyph and its phrase, or a row label and what it
 * shows.
 */
public class ChatEntry {
    public final String key;
    /** The key under the name the label rows use. */
    public final String label;
    public Object value;

    public ChatEntry(String key, Object value) {
        this.key = key;
        this.label = key;
        this.value = value;
    }
}
