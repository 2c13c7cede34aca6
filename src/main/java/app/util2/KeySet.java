package app.util2;

/**
 * A resizable list of ints, used as a stack, as a row of cells and as a set of keys.
 */
public class KeySet {
    /**
     * Only the first size slots hold values; the rest of the array is spare capacity.
     */
    public int[] values;

    public int size;

    public KeySet() {
        this(16);
    }

    public KeySet(int capacity) {
        this.values = new int[Math.max(1, capacity)];
    }

    public void reserve(int minCapacity) {
        if (minCapacity > values.length) {
            int[] grown = new int[Math.max(minCapacity, values.length * 2)];
            System.arraycopy(values, 0, grown, 0, size);
            values = grown;
        }
    }

    public void add(int value) {
        reserve(size + 1);
        values[size++] = value;
    }

    public void push(int value) {
        add(value);
    }

    /**
     * Removes and returns the last value; the list must not be empty.
     */
    public int pop() {
        return values[--size];
    }

    public int get(int index) {
        if (index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return values[index];
    }

    /**
     * Note the order: the value first, then the index; an index at or past the size grows the list to it.
     */
    public void set(int value, int index) {
        reserve(index + 1);
        size = Math.max(size, index + 1);
        values[index] = value;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int length() {
        return size;
    }

    public void clear() {
        size = 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * Removes the first occurrence of value, keeping the order of the rest; false when absent.
     */
    public boolean remove(int value) {
        int index = indexOf(value);
        if (index < 0) {
            return false;
        }
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        size--;
        return true;
    }

    public void addAll(KeySet other) {
        for (int i = 0; i < other.size; i++) {
            add(other.values[i]);
        }
    }

    /**
     * Adds the values of other that this set does not hold yet.
     */
    public void merge(KeySet other) {
        for (int i = 0; i < other.size; i++) {
            if (!contains(other.values[i])) {
                add(other.values[i]);
            }
        }
    }

    /**
     * Removes every value that other holds, keeping the order of the rest.
     */
    public void removeAll(KeySet other) {
        int kept = 0;
        for (int i = 0; i < size; i++) {
            if (!other.contains(values[i])) {
                values[kept++] = values[i];
            }
        }
        size = kept;
    }

    /** Lists are equal when they hold the same values in the same order. */
    @Override
    public boolean equals(Object o) {
        return o instanceof KeySet && java.util.Arrays.equals(toArray(), ((KeySet) o).toArray());
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(toArray());
    }

    public int[] toArray() {
        int[] result = new int[size];
        System.arraycopy(values, 0, result, 0, size);
        return result;
    }

    /**
     * Reads a comma-separated list such as "1,2,3"; blank tokens are skipped.
     */
    public static KeySet fromString(String text) {
        KeySet result = new KeySet();
        if (text != null) {
            for (String token : text.split(",")) {
                token = token.trim();
                if (token.length() > 0) {
                    result.add(Integer.parseInt(token));
                }
            }
        }
        return result;
    }

    public static int[] parseIds(String text) {
        return fromString(text).toArray();
    }

    /**
     * Writes values comma-separated with no spaces, which fromString reads back.
     */
    public static String join(Integer[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                b.append(',');
            }
            b.append(values[i]);
        }
        return b.toString();
    }

    public static String joinIds(Integer[] values) {
        return join(values);
    }

    public static String joinInts(int[] values) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i != 0) {
                b.append(',');
            }
            b.append(values[i]);
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return joinInts(toArray());
    }
}
