package tdg.cedar.experiments;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Walks every subset of k elements of a set, each once. It works on its own
 * copy of the elements, so the set may change while the walk goes on.
 */
public class GenericCombination<T> {

	private final List<T> elements;
	// Positions in elements of the next subset, in ascending order.
	private final int[] indexes;
	private boolean more;

	public GenericCombination(Set<T> set, int k) {
		this.elements = new ArrayList<T>(set);
		this.indexes = new int[k];
		for (int i = 0; i < k; i++) {
			indexes[i] = i;
		}
		// With k above the number of elements the walk is empty; with k of 0 it gives one empty
		// set.
		this.more = k <= elements.size();
	}

	public boolean hasNext() {
		return more;
	}

	public Set<T> next() {
		Set<T> result = new HashSet<T>();
		for (int index : indexes) {
			result.add(elements.get(index));
		}
		// Moves the rightmost position that can still move, and puts the ones after it just
		// behind it; when none can move, every subset has been given.
		int i = indexes.length - 1;
		// Position i can rise no further than size - k + i; with 5 elements and k of 3, position 0
		// stops at 2 and position 2 at 4.
		while (i >= 0 && indexes[i] == elements.size() - indexes.length + i) {
			i--;
		}
		if (i < 0) {
			more = false;
		} else {
			indexes[i]++;
			for (int j = i + 1; j < indexes.length; j++) {
				indexes[j] = indexes[j - 1] + 1;
			}
		}
		return result;
	}

}
