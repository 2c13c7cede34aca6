/*
 * Keeps longs in a growable array in which only the first size slots are live. add, insert and
 * addSorted grow it through ensureCapacity, by capacityIncrement when that is positive and by
 * doubling otherwise. addSorted keeps the list ordered only if it was ordered before.
 */
package app.util2;

/*
 * A resizable list of longs.
 */

public class LongList {
    public long data[];

    public int size;

    public int capacityIncrement;

    public LongList() {
        this(16);
    }

    public LongList(int capacity) {
        // Clamped to at least 1, so doubling an empty array never leaves it at zero.
        this(Math.max(1, capacity), 0);
    }

    public LongList(int capacity, int capacityIncrement) {
        if (capacity < 0) {
            throw new IllegalArgumentException("Illegal Capacity: " + capacity);
        }
        this.data = new long[capacity];
        this.size = 0;
        this.capacityIncrement = capacityIncrement;
    }

    public void insert(int index, long value) {
        ensureCapacity(size + 1);
        // index must lie in 0..size; the tail starting at index shifts one slot to the right.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public void add(long value) {
        if (size >= data.length)
            ensureCapacity(size + 1);
        data[size++] = value;
    }

    public void clear() {
        // The array is kept; only the live count resets.
        size = 0;
    }

    public void ensureCapacity(int minCapacity) {
        int oldCapacity = data.length;
        if (minCapacity > oldCapacity) {
            long oldData[] = data;
            // For example, with capacity 16 and a minimum of 17, no increment gives 32 and an
            // increment of 5 gives 21. A larger request, such as 40, is used directly.
            int newCapacity = (capacityIncrement > 0) ? (oldCapacity + capacityIncrement)
                : (oldCapacity << 1);
            if (newCapacity < minCapacity) {
                newCapacity = minCapacity;
            }
            data = new long[newCapacity];
            System.arraycopy(oldData, 0, data, 0, Math.min(oldData.length, newCapacity));
        }
    }

    public long get(int index) {
        return data[index];
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through LongArrays.compare on the live prefixes only, so spare capacity is
        // ignored.
        return o instanceof LongList && LongArrays.compare(data, size, ((LongList)o).data, ((LongList)o).size) == 0;
    }

    public int size() {
        return size;
    }
    
    /**
     * Binary search for the insertion point. Adding 4 to [1,3,5]: mid 1 sees 3, so low becomes 2;
     * mid 2 sees 5, so high becomes 1; the loop ends with mid 2, giving [1,3,4,5]. On an equal
     * value, the new value goes right after the matching element the search found.
     */
    public void addSorted(long value) {
        int low = 0;
        int high = size - 1;
        int mid = low;
        while (low <= high) {
            mid = (low + high) >> 1;
            int c = Long.compare(value, get(mid));
            if(c < 0)
                high = mid - 1;
            else if(c > 0)
                low = mid + 1;
            else {
                mid++;
                break;
            }
            mid = low;
        }
        insert(Math.max(0, Math.min(mid,  size)), value);
    }    
    
    public long[] toArray() {
        long[] r = new long[size];
        for (int i = 0; i < size; i++) {
            r[i] = data[i];
        }
        return r;
    }    

    @Override
    public String toString() {
        if (size == 0) {
            return "[]";
        }
        StringBuilder b = new StringBuilder();
        b.append('[');
        for (int i = 0; i < size; i++) {
            if(i != 0)
            b.append(", ");
            b.append(data[i]);
        }
        b.append(']');
        return b.toString();
    }
}
