package app.util2;

/**
 * A growable stack of floats.
 */
public class FloatStack {
    private float[] data;
    private int size;

    public FloatStack(int capacity) {
        this.data = new float[Math.max(1, capacity)];
    }

    public void push(float value) {
        if (size == data.length) {
            float[] grown = new float[data.length * 2];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        data[size++] = value;
    }

    /**
     * Removes and returns the top value; the stack must not be empty.
     */
    public float pop() {
        return data[--size];
    }

    public void clear() {
        size = 0;
    }

    /**
     * Grows the storage so that capacity values fit without further growing.
     */
    public void ensureCapacity(int capacity) {
        if (capacity > data.length) {
            float[] grown = new float[capacity];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
    }

    public float get(int index) {
        return data[index];
    }

    public int size() {
        return size;
    }
}
