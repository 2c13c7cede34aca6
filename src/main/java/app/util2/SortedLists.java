/*
 * Inserts into an already sorted List by binary search with the caller's Comparator. The static
 * lastIndex records where the value went, or where an equal element blocked it.
 */
package app.util2;

import java.util.Comparator;
import java.util.List;

public class SortedLists<T> {

	public static int compareFloat(float x, float y) {
		// Any comparison involving NaN returns 1, and -0.0f equals 0.0f.
		return x < y ? -1 : x == y ? 0 : 1;
	}

	public static int compareLong(long x, long y) {
		return x < y ? -1 : x == y ? 0 : 1;
	}
	
	public static int lastIndex = -1;
	
	public static boolean addSorted(List list, Object value, Comparator comparator) {
	    return insertSorted(list, value, comparator, true);
	}
	
	public static boolean insertSorted(List list, Object value, Comparator comparator, boolean allowDuplicate) {
		int low = 0;
		int high = list.size() - 1;
		int mid = low;
		while (low <= high) {
			mid = (low + high) >> 1;
			int c = comparator.compare(value, list.get(mid));
			if(c < 0)
				high = mid - 1;
			else if(c > 0)
				low = mid + 1;
			else {
			    // When duplicates are refused, nothing is added, false is returned, and lastIndex
			    // points at the equal element found.
			    if(!allowDuplicate) {
		            lastIndex = mid;
		            return false;
			    }
			    mid++;
				break;
			}
			mid = low;
		}
		int idx = Math.max(0, Math.min(mid,  list.size()));
        list.add(idx, value);
        lastIndex = idx;
        return true;
	}
}
