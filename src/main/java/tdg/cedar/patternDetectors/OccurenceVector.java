/*
 * Records for each row of the input matrix whether a token was present (1) or absent (0), and
 * equality compares only these lists.
 */
package tdg.cedar.patternDetectors;

import java.util.ArrayList;
import java.util.List;

class OccurenceVector {
	
	List<Integer> vector;
	
	/**
	 * Creates an empty occurence vector.
	 */
	public OccurenceVector() {
		vector = new ArrayList<Integer>();
	}
	
	@Override
	public String toString() {
		return vector.toString();
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if ((obj instanceof OccurenceVector) && ((OccurenceVector)obj).vector.equals(this.vector)) {
			result = true;
		}
		return result;
	}

	/**
	 * True only when both vectors have the same length and differ at every position; null or a
	 * length mismatch gives false.
	 */
	public boolean isComplementary(OccurenceVector vect) {
		boolean result = true;
		if (vect == null || vect.vector.size() != vector.size()) {
			result = false;
		} else {
			for (int i=0; i<vector.size() && result; i++) {
				if (vector.get(i) == vect.vector.get(i)) {
					result = false;
				}
			}
		}
		return result;
	}
}
