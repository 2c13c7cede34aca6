/*
 * An int-keyed hash map with separate chaining. A key's bucket is the key with its sign bit
 * cleared, modulo the table length. put adds new entries at the head of their chain. Once size has
 * reached three quarters of the table, the next new key grows the table to twice its length plus
 * one and re-inserts every entry. keys and values both walk the buckets from last to first and
 * down each chain, so the two results line up index by index.
 */
package app.util2;

import java.util.ArrayList;

/**
 * Hash map keyed by primitive int with separate chaining, the int-keyed twin of LongHashMap.
 */
public class CharMap<T> {
	public Entry<T>[] buckets;
	private int threshold;
	public int size;

	public CharMap(int capacity) {
		capacity = Math.max(1, capacity);
		buckets = new Entry[capacity];
		// Three quarters of the capacity, rounded down: capacity 16 gives 12, so the 13th new key
		// resizes before it is stored.
		threshold = capacity * 3 >> 2;
	}

	/**
	 * A copy that holds the same entries as source.
	 */
	public CharMap(CharMap<T> source) {
		// The copy has the same capacity and the same entries as source, so it stays within its
		// threshold; the entry objects are new, but their values are the same references.
		this(source.buckets.length);
		for (int i = source.buckets.length - 1; i >= 0; i--) {
			for (Entry<T> e = source.buckets[i]; e != null; e = e.next) {
				put(e.key, e.value);
			}
		}
	}

	private static int hash(int key) {
		// Clearing the sign bit keeps the modulo non-negative: key -1 becomes 0x7fffffff.
		return key & 0x7fffffff;
	}

	private void resize() {
		Entry<T>[] oldBuckets = buckets;
		// Twice the length plus one: 16 buckets become 33, with a new threshold of 24.
		int newCapacity = oldBuckets.length * 2 + 1;
		Entry<T>[] newBuckets = new Entry[newCapacity];
		threshold = newCapacity * 3 >> 2;
		buckets = newBuckets;
		for (int i = oldBuckets.length - 1; i >= 0; i--) {
			Entry<T> entry = oldBuckets[i];
			while (entry != null) {
				Entry<T> next = entry.next;
				int index = hash(entry.key) % newCapacity;
				// Each entry object is moved into the new table, not copied, and pushed on its
				// chain's head, so the order within a chain can change.
				entry.next = newBuckets[index];
				newBuckets[index] = entry;
				entry = next;
			}
		}
	}

	public T get(int key) {
		for (Entry<T> e = buckets[hash(key) % buckets.length]; e != null; e = e.next) {
			if (e.key == key) {
				return e.value;
			}
		}
		return null;
	}

	public boolean containsKey(int key) {
		for (Entry<T> e = buckets[hash(key) % buckets.length]; e != null; e = e.next) {
			if (e.key == key) {
				return true;
			}
		}
		return false;
	}

	public T put(int key, T value) {
		Entry<T>[] a = buckets;
		int index = hash(key) % a.length;
		for (Entry<T> e = a[index]; e != null; e = e.next) {
			if (e.key == key) {
				T old = e.value;
				e.value = value;
				return old;
			}
		}
		// Only a new key reaches this check; replacing the value of an existing key never resizes.
		if (size >= threshold) {
			resize();
			// The local a still points at the old table, so the call starts over and computes the
			// index against the new one.
			return put(key, value);
		}
		Entry<T> e = new Entry<>();
		e.key = key;
		e.value = value;
		e.next = a[index];
		a[index] = e;
		size++;
		return null;
	}

	public T remove(int key) {
		int index = hash(key) % buckets.length;
		Entry<T> previous = null;
		// previous trails e by one entry so the match can be unlinked; it is null while e is the
		// chain's head.
		for (Entry<T> e = buckets[index]; e != null; previous = e, e = e.next) {
			if (e.key == key) {
				if (previous == null) {
					buckets[index] = e.next;
				} else {
					previous.next = e.next;
				}
				size--;
				return e.value;
			}
		}
		return null;
	}

	public void clear() {
		for (int i = 0; i < buckets.length; i++) {
			buckets[i] = null;
		}
		size = 0;
	}

	public int size() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Keys in bucket order, last bucket first; keys()[i] pairs with values().get(i).
	 */
	public int[] keys() {
		int[] result = new int[size];
		int idx = 0;
		for (int i = buckets.length - 1; i >= 0; i--) {
			for (Entry<T> e = buckets[i]; e != null; e = e.next) {
				result[idx++] = e.key;
			}
		}
		return result;
	}

	public ArrayList<T> values() {
		ArrayList<T> list = new ArrayList<>(size);
		for (int i = buckets.length - 1; i >= 0; i--) {
			for (Entry<T> e = buckets[i]; e != null; e = e.next) {
				list.add(e.value);
			}
		}
		return list;
	}

	public static class Entry<T> {
		public int key;
		public T value;
		public Entry<T> next;

		@Override
		public final String toString() {
			return key + "=" + value + (next != null ? ", next:" + next : "");
		}
	}
}
