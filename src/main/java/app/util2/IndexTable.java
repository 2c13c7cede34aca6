package app.util2;

/**
 * Map from int keys to int values; a missing key reads as Integer.MIN_VALUE.
 */
public class IndexTable {
    private final CharMap<Integer> entries;

    public IndexTable(int capacity) {
        this.entries = new CharMap<>(capacity);
    }

    public void put(int key, int value) {
        entries.put(key, value);
    }

    public int get(int key) {
        Integer value = entries.get(key);
        return value == null ? Integer.MIN_VALUE : value;
    }
}
