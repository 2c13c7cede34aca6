/*
 * Maps long keys to values with separate chaining. hash folds the key into a non-negative int, the
 * bucket is that value modulo the array length, and colliding entries form a linked list through
 * Entry.next. put either overwrites a matching entry or prepends a new one, and grows the table
 * first once size reaches three quarters of capacity; get, keys and values walk the same chains.
 */
package app.util2;

import java.util.ArrayList;

public class LongHashMap<T> {
	public Entry<T>[] buckets;
	private int threshold;
	public int size;

	public LongHashMap(int capacity) {
		capacity = Math.max(1, capacity);
		buckets = new Entry[capacity];
		threshold = capacity * 3 >> 2;
	}

	/**
	 * Folds the bits above bit 31 into the low int, then clears the sign bit so the later modulo
	 * always gives a valid index.
	 */
	private int hash(long key) {
		int r = (int) key ^ (int) (key >>> 31);
		r ^= (int) (key >>> 62);
		return r & 0x7fffffff;
	}

	private void resize() {
		Entry<T>[] oldBuckets = buckets;
		// Capacity grows from n to 2n+1: for example, 16 (threshold 12) becomes 33 (threshold 24).
		// Every entry is rehashed because the modulo changes.
		int newCapacity = oldBuckets.length * 2 + 1;
		Entry<T>[] newBuckets = new Entry[newCapacity];
		threshold = newCapacity * 3 >> 2;
		buckets = newBuckets;

		for (int i = oldBuckets.length - 1; i >= 0; i--) {
			Entry<T> entry = oldBuckets[i];
			while (entry != null) {
				Entry<T> h = entry.next;
				int hash = hash(entry.key) % newCapacity;
				entry.next = newBuckets[hash];
				newBuckets[hash] = entry;
				entry = h;
			}
		}
	}

	public T get(long key) {
		Entry<T>[] buckets = this.buckets;
		for (Entry<T> e = buckets[hash(key) % buckets.length]; e != null; e = e.next) {
			if (e.key == key) {
				return e.value;
			}
		}
		return null;
	}

	/**
	 * result must hold at least size slots. Keys are written bucket by bucket, starting from the
	 * last bucket, in chain order.
	 */
	public void fillKeys(long[] result) {
	    int idx = 0;
		for(int i = buckets.length -1; i >= 0; i--) {
			Entry<T> entry = buckets[i];
            while (entry != null) {
                result[idx++] = entry.key;
                entry = entry.next;
			}
		}
	}
	public long[] keys() {
	    long[] keys = new long[size()];
	    fillKeys(keys);
	    return keys;
	}

	public ArrayList<T> values() {
		ArrayList<T> list = new ArrayList<>();
		for(int i = buckets.length -1; i >= 0; i--) {
			Entry<T> entry = buckets[i];
			while (entry != null) {
				list.add(entry.value);
				entry = entry.next;
			}
		}
		return list;
	}

	public T put(long key, T value) {
		Entry<T>[] a = buckets;
		int index = hash(key) % a.length;
		for (Entry<T> e = a[index]; e != null; e = e.next) {
			if (e.key == key) {
				T old = e.value;
				e.value = value;
				return old;
			}
		}
		// Only a new key counts toward the threshold. After resizing, the call repeats so the
		// index is recomputed against the new array.
		if (size >= threshold) {
			resize();
			return put(key, value);
		} else {
			Entry<T> e = new Entry<>();
			e.key = key;
			e.value = value;
			e.next = a[index];
			a[index] = e;
			size++;
			return null;
		}
	}

	public int size() {
		return size;
	}

	@Override
	public String toString() {
		if (size == 0) {
			return "[]";
		}
		StringBuilder b = new StringBuilder();
		b.append('[');
		// Appending the head of each bucket prints its whole chain, since Entry.toString follows
		// next.
		for (int i = 0; i < buckets.length; i++) {
			Entry<T> e = buckets[i];
			if (e != null) {
				if (b.length() > 1) {
					b.append(", ");
				}
				b.append(e);
			}
		}
		b.append(']');
		return b.toString();
	}

	public static class Entry<T> {
		public long key;
		public T value;
		public Entry<T> next;

		@Override
		public final String toString() {
			return key + "=" + value + (next != null ? ", next:" + next : "");
		}
	}
}
