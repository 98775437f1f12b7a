package tdg.cedar.patternDetectors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tdg.cedar.tokeniser.TokenClass;

public class FivatechPatternDetector {

	/**
	 * takes input sequence
	 * 
	 * @param sequence
	 */
	public static String getPattern(List<TokenClass> sequence,
			List<List<TokenClass>> matrix) {
		// The root has a null parent and level 0; every token becomes a leaf keyed by its
		// position, so key order is sequence order.
		PatternNode root = new PatternNode();
		root.setParent(null, 0);
		for (int i = 0; i < sequence.size(); i++) {
			PatternNode child = new PatternNode();
			child.content = sequence.get(i);
			root.children.put(i, child);
			// One entry per row of the matrix: 1 where that row has a token at position i, 0 where
			// it has null.
			child.occurenceVector = getOccurenceVector(i, matrix);
			child.setParent(root, i);
		}
		// Pattern search starts with extension 1, i.e. a node must recur once after itself to give
		// a pattern length.
		getPattern(root, 1, matrix);
		String result = buildPattern(root);
		return result;
	}

	/**
	 * Detects repeated patterns in the leaves of the tree and groups them into
	 * set nodes, widening the extension while the sequence stays short enough.
	 */
	private static void getPattern(PatternNode root, int extend, List<List<TokenClass>> matrix) {
		List<PatternNode> sequence = getSequence(root);
		Map<Integer, Integer> lengths = getPatternLength(sequence, extend);
		int maxPatLength = getMaxPatternLength(lengths.values());
		for (int i = 1; i <= maxPatLength; i++) {
			int startPos = 0;
			startPos = getFirstNode(lengths, i, startPos);
			while (startPos != -1) {
				// The starting position for each new pattern after the first
				// one is fixed as the begining of the new pattern.
				int newRepetition = 0;
				// Counts back-to-back copies of the i-long window at startPos; for length 2 over A
				// B A B A B, newRepetition ends at 2.
				for (int j = startPos + i; j + i - 1 < sequence.size()
						&& sequence.subList(startPos, startPos + i).equals(
								sequence.subList(j, j + i)); j += i) {
					newRepetition++;
				}
				if (newRepetition > 0) {
					// The tree is rebuilt here, so the sequence, the lengths and the maximum must
					// be recomputed before the scan goes on.
					modifyList(root, startPos, newRepetition, i, matrix);
					// Update necessary values.
					sequence = getSequence(root);
					lengths = getPatternLength(sequence, extend);
					maxPatLength = getMaxPatternLength(lengths.values());
					// Skips past the first copy, which now stands for the whole repeated run.
					startPos = startPos + i;
				} else {
					startPos++;
				}
				startPos = getFirstNode(lengths, i, startPos);
			}
		}
		lengths = getPatternLength(sequence, extend);
		int min = getMinPatternLength(lengths.values());
		// Recurses with a wider extension only while the sequence is at most 2*min*(extend+1)
		// long; with min 3 and extend 1 that is 12 nodes.
		if (sequence.size() <= 2 * min * (extend + 1)) {
			getPattern(root, extend + 1, matrix);
		}
	}

	/**
	 * This operation modifies the tree passed as parameter so that a
	 * pattern is set in the places where repetition for patterns are found.
	 * 
	 * @param root
	 * @param st
	 * @param repetition
	 * @param size
	 */
	private static <T> void modifyList(PatternNode root, int st,
			int repetition, int size, List<List<T>> matrix) {
		// The tree is recreated in each iteration and the nodes parents are
		// used to get the nodes in the sequence.
		ArrayList<PatternNode> sequence = getSequence(root);
		// Get repetition.
		List<List<PatternNode>> repeats = getRepetitions(st, size, repetition,
				sequence);
		// Build pattern.
		PatternNode setNode = new PatternNode();
		setNode.set = true;

		// nodes to keep in the tree.
		List<PatternNode> nodesToMaintain = new ArrayList<PatternNode>();
		// For each column j (same offset in every copy) one node is kept, the one deepest in the
		// tree.
		for (int j = 0; j < repeats.get(0).size(); j++) {
			List<Integer> levels = new ArrayList<Integer>();
			for (int i = 0; i < repeats.size(); i++) {
				List<PatternNode> currentRepeat = repeats.get(i);
				int currentLevel = getLevel(currentRepeat.get(j));
				levels.add(currentLevel);
			}
			// This position indicates which node corresponds to the maximun
			// level in each position (column) and is then the one that remains
			// in the tree. (Does this affect when there are ties?)
			int maxPos = getMaxPosition(levels);
			nodesToMaintain.add(repeats.get(maxPos).get(j));
			// This node is replaced by a super node that has the occurence
			// vector of all the repetitions in that column. (Some kind of OR
			// recreating an example as if each repeated pattern was dealed with
			// a different parsing result.
			OccurenceVector occVector = inferOccurenceVector(j, repeats);
			repeats.get(maxPos).get(j).occurenceVector = occVector;
		}

		// Now the set of nodes that remains in the tree is build.
		Integer key = getAncestor(nodesToMaintain.get(0)).key;

		// nodes to remove
		ArrayList<Integer> nodesToRemove = new ArrayList<Integer>();
		int cont = 0;
		// Covers all repetition+1 copies, size nodes each; several leaves may map to the same
		// ancestor key, which is then removed twice harmlessly.
		for (int i = st; (i < st + ((repetition + 1) * size)) && cont < (repetition + 1) * size; i++) {
			PatternNode currentNode = sequence.get(i);
			PatternNode parentNode = getAncestor(currentNode);
			nodesToRemove.add(parentNode.key);
		}

		for (int i = 0; i < nodesToMaintain.size(); i++) {
			// get parents of these nodes.
			PatternNode parentNode = getAncestor(nodesToMaintain.get(i));
			setNode.children.put(parentNode.key, parentNode);
			parentNode.setParent(setNode, parentNode.key);
		}
		for (int i = 0; i < nodesToRemove.size(); i++) {
			// Removal must come after the kept ancestors were moved under the set node, since
			// setParent does not detach them from the root.
			root.children.remove(nodesToRemove.get(i));
		}
		root.children.put(key, setNode);
		setNode.setParent(root, key);
	}

	/**
	 * This operation returns the ancestor of the node passed as parameter that
	 * has as a parent the root node.
	 * 
	 * @param node
	 * @return
	 */
	private static <T> PatternNode getAncestor(PatternNode node) {
		PatternNode result;
		// Stops at a node whose parent is the root; a node directly under the root, or the root
		// itself, would fail here on a null parent.
		if (node.parent.parent == null) {
			result = node;
		} else {
			result = getAncestor(node.parent);
		}
		return result;
	}

	/**
	 * This operation gets the position that shows the maximum value in the list
	 * passed as parameter.
	 * 
	 * @param levels
	 * @return
	 */
	private static int getMaxPosition(List<Integer> levels) {
		int max = 0;
		int maxPos = 0;
		for (int i = 0; i < levels.size(); i++) {
			// Strict comparison keeps the first position on ties; with all levels 0 position 0 is
			// returned.
			if (max < levels.get(i)) {
				maxPos = i;
				max = levels.get(i);
			}
		}
		return maxPos;
	}

	/**
	 * Supposing that all the nodes in each column represent the same type of
	 * information (which is the case if there is a pattern) an occurence vector
	 * is inferred from the whole column. This occurence vector has a 0 if and
	 * ony if the that value is 0 in all the occurence vector sof the nodes in
	 * the column.
	 * 
	 * @param elemPos
	 * @param repeats
	 * @return
	 */
	private static <T> OccurenceVector inferOccurenceVector(int elemPos,
			List<List<PatternNode>> repeats) {
		List<Integer> resultVector = new ArrayList<Integer>();
		for (int i = 0; i < repeats.size(); i++) {
			List<Integer> currentVector = repeats.get(i).get(elemPos).occurenceVector.vector;
			for (int k = 0; k < currentVector.size(); k++) {
				if (resultVector.size() > k) {
					// Entries that differ between copies become 1; entries equal in all copies
					// keep their value, so 0 survives only if every copy has 0.
					if (resultVector.get(k) != currentVector.get(k)) {
						resultVector.set(k, 1);
					}
				} else {
					resultVector.add(currentVector.get(k));
				}
			}
		}
		OccurenceVector result = new OccurenceVector();
		result.vector = resultVector;
		return result;
	}

	/**
	 * Returns the leaves of the tree in key order.
	 */
	private static <T> ArrayList<PatternNode> getSequence(PatternNode root) {
		ArrayList<PatternNode> result = new ArrayList<PatternNode>();
		for (Integer currentKey : root.children.keySet()) {
			PatternNode child = root.children.get(currentKey);
			// A node with children is walked into, so set and grouping nodes never appear in the
			// sequence, only leaves.
			if (child.children.size() > 0) {
				result.addAll(getSequence(child));
			} else {
				result.add(child);
			}
		}
		return result;
	}

	private static <T> int getNumberOfLeaves(PatternNode node) {
		int result = 0;
		if (node.children.size() == 0) {
			result = 0;
		} else {
			for (Integer key : node.children.keySet()) {
				if (node.children.get(key).children.size() == 0) {
					result++;
				} else {
					result = result + getNumberOfLeaves(node.children.get(key));
				}
			}
		}
		return result;
	}

	private static <T> int getMaxNumberOfLevels(PatternNode node) {
		int result = 0;
		if (node.children.size() == 0) {
			result = 1;
		} else {
			for (Integer currentKey : node.children.keySet()) {
				int currentMax = 1
						+ getMaxNumberOfLevels(node.children.get(currentKey));
				if (currentMax > result) {
					result = currentMax;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the number of ancestors of the node.
	 */
	private static <T> int getLevel(PatternNode node) {
		int result = 0;
		PatternNode parent = node.parent;
		// Counts edges up to the root, so the root is 0 and its children 1.
		while (parent != null) {
			parent = parent.parent;
			result++;
		}
		return result;
	}

	/**
	 * @param st
	 * @param size
	 * @param repetition
	 * @param sequence
	 * @return
	 */
	private static <T> List<List<PatternNode>> getRepetitions(int st, int size,
			int repetition, List<PatternNode> sequence) {
		List<List<PatternNode>> result = new ArrayList<List<PatternNode>>();
		// Yields repetition+1 sublists starting at st, st+size, and so on; the sublists are views
		// on sequence.
		for (int i = st; i <= st + (repetition * size) + (size - 1); i = i
				+ size) {
			List<PatternNode> currentRep = sequence.subList(i, i + size);
			result.add(currentRep);
		}
		return result;
	}

	/**
	 * Returns the index of the first element in the results whose value is
	 * length.
	 * 
	 * @param results
	 * @param length
	 * @param startPosition
	 * @return
	 */
	private static <T> int getFirstNode(Map<Integer, Integer> results,
			int length, int startPosition) {
		int result = -1;
		boolean found = false;
		// Assumes map keys are 0..size-1, as built by getPatternLength; unboxed comparison of the
		// length.
		for (int i = startPosition; i < results.size() && !found; i++) {
			if (results.get(i) == length) {
				found = true;
				result = i;
			}
		}
		return result;
	}

	/**
	 * Returns a map of the lengths of the patterns found for each node in the
	 * sequence.
	 * 
	 * @param sequence
	 * @param extension
	 * @return
	 */
	private static Map<Integer, Integer> getPatternLength(
			List<PatternNode> sequence, int extension) {
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		int currentPatLength = 0;

		for (int i = 0; i < sequence.size(); i++) {
			currentPatLength = getLongestPatternLength(i, extension, sequence);
			result.put(i, currentPatLength);
		}

		return result;
	}

	/**
	 * Get the Longest length repeated pattern beginning in a given position in
	 * a sequence.
	 * 
	 * @param nodePos
	 * @param extension
	 * @param sequence
	 * @return
	 */
	private static int getLongestPatternLength(int nodePos, int extension,
			List<PatternNode> sequence) {
		PatternNode node = sequence.get(nodePos);
		int result;
		int currentDistance = 0;
		int currentExtension = 0;
		boolean found = false;
		// Returns the distance to the extension-th later node equal to this one, or 0; with
		// extension 1 in A B C A it gives 3 for A.
		for (int i = nodePos + 1; i < sequence.size() && !found; i++) {
			currentDistance++;
			if (sequence.get(i).equals(node)) {
				currentExtension++;
				if (currentExtension == extension) {
					found = true;
					currentExtension++;
				}
			}
		}
		if (found) {
			result = currentDistance;
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * Return the maximum value from a collection of integers.
	 * 
	 * @param lengths
	 * @return
	 */
	private static int getMaxPatternLength(Collection<Integer> lengths) {
		int result = 0;
		Iterator<Integer> lengthsIt = lengths.iterator();
		while (lengthsIt.hasNext()) {
			Integer current = lengthsIt.next();
			if (result < current) {
				result = current;
			}
		}
		return result;
	}

	private static int getMinPatternLength(Collection<Integer> lengths) {
		// Zeros mean no pattern and are skipped; if all are zero MAX_VALUE is returned, which
		// makes the recursion test fail.
		int result = Integer.MAX_VALUE;
		Iterator<Integer> lengthsIt = lengths.iterator();
		while (lengthsIt.hasNext()) {
			Integer current = lengthsIt.next();
			if (result > current && current != 0) {
				result = current;
			}
		}
		return result;
	}

	/**
	 * @param root
	 * @return
	 */
	private static <T> String buildPattern(PatternNode root) {

		// Add optionality extracted from occurence vectors.
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("(?:");

		// Order matters: optional wrappers must exist before grouping, and grouping before star
		// detection, which looks for set/optional pairs.
		addOptionality(root);
		groupOptionality(root);
		addKleenStar(root);

		// This operation is executed twice so kleen star can be created.
		// TODO rearange so it is more efficient.
		addKleenStar(root);
		buildPattern(root, stringBuilder);
		stringBuilder.append(")");

		return stringBuilder.toString();
	}

	private static String buildPattern(PatternNode root,
			StringBuilder stringBuilder) {
		for (Integer childKey : root.children.keySet()) {
			PatternNode childNode = root.children.get(childKey);
			// Flags are checked in this order, so a node that is both set and optional is emitted
			// as one or more.
			if (childNode.set) {
				stringBuilder.append("(?:");
				buildPattern(childNode, stringBuilder);
				stringBuilder.append(")+");
			} else {
				if (childNode.optional) {
					stringBuilder.append("(?:");
					buildPattern(childNode, stringBuilder);
					stringBuilder.append(")?");
				} else {
					if (childNode.kleen) {
						stringBuilder.append("(?:");
						buildPattern(childNode, stringBuilder);
						stringBuilder.append(")*");
					} else {
						if (childNode.children.size() > 0) {
							stringBuilder.append("(?:");
							buildPattern(childNode, stringBuilder);
							stringBuilder.append(")");
						} else {
							stringBuilder.append(childNode.content.getRegex());
						}
					}
				}
			}
		}
		return stringBuilder.toString();
	}

	private static void addKleenStar(PatternNode root) {
		TreeMap<Integer, PatternNode> children = root.children;
		// A set whose only child is optional, or the reverse, both mean zero or more, so it is
		// replaced by a star node.
		boolean setWithOptional = root.set && children.size() == 1
				&& root.children.get(children.firstKey()).optional;
		boolean optionalWithSet = root.optional && children.size() == 1
				&& root.children.get(children.firstKey()).set;
		if (setWithOptional || optionalWithSet) {
			PatternNode kleenNode = new PatternNode();
			kleenNode.kleen = true;
			kleenNode.children.putAll(root.children.get(children.firstKey()).children);
			// The new node replaces root in its parent's map but its children keep their old
			// parent links.
			root.parent.children.put(root.key, kleenNode);
		}
		for (Integer key : root.children.keySet()) {
			addKleenStar(root.children.get(key));
		}
	}

	/**
	 * This operation adds optionality to the tags that have a 0 in the
	 * occurence vector.
	 */
	private static <T> void addOptionality(PatternNode node) {
		for (Integer key : node.children.keySet()) {
			PatternNode currentNode = node.children.get(key);
			// Any 0 means some matrix row lacked this token, so the node is wrapped to be
			// optional.
			if (currentNode.occurenceVector != null
					&& currentNode.occurenceVector.vector.contains(0)) {
				PatternNode optionalNode = new PatternNode();
				optionalNode.optional = true;
				optionalNode.children.put(key, currentNode);
				node.children.put(key, optionalNode);
				currentNode.setParent(optionalNode, key);
				optionalNode.setParent(node, key);
			}
			addOptionality(currentNode);
		}
	}

	private static <T> void groupOptionality(PatternNode node) {
		TreeMap<Integer, List<PatternNode>> groups = new TreeMap<Integer, List<PatternNode>>();
		Iterator<Integer> keysIt = node.children.keySet().iterator();
		while (keysIt.hasNext()) {
			Integer currentKey = keysIt.next();
			PatternNode currentNode = node.children.get(currentKey);

			// Only wrapper nodes with no token start a group; consecutive ones whose first child
			// has an equal occurrence vector join it.
			if (currentNode.isOptional() && currentNode.content == null) {

				currentNode.occurenceVector = new OccurenceVector();
				OccurenceVector currentOccurenceVector = currentNode.children
						.firstEntry().getValue().occurenceVector;
				Integer groupKey = currentKey;
				groups.put(groupKey, new ArrayList<PatternNode>());
				groups.get(currentKey).add(currentNode);
				
				boolean nextOptional = true;
				// The next key is only looked at, and taken only when its node joins the group,
				// so a node that does not join can start the next group.
				while (node.children.higherKey(currentKey) != null && nextOptional) {

					Integer nextKey = node.children.higherKey(currentKey);
					PatternNode nextNode = node.children.get(nextKey);
					OccurenceVector nextOccVector = null;
					if(nextNode.children.size() > 0) {
						nextOccVector = nextNode.children
							.firstEntry().getValue().occurenceVector;
					}				

					if (nextNode.isOptional() && nextNode.content == null
							&& nextOccVector != null && currentOccurenceVector.equals(nextOccVector)) {
						groups.get(groupKey).add(nextNode);
						currentKey = keysIt.next();
					} else {
						nextOptional = false;
						currentOccurenceVector = nextOccVector;
					}
				}
			}
		}
		for (Integer keyGroup : groups.keySet()) {
			List<PatternNode> groupContent = groups.get(keyGroup);
			if (groupContent.size() > 1) {
				PatternNode optionalNode = new PatternNode();
				optionalNode.optional = true;
				optionalNode.setParent(node, keyGroup);
				for (int i = 0; i < groupContent.size(); i++) {
					PatternNode currentNode = groupContent.get(i);
					node.children.remove(currentNode.key);
					for (Integer childsKey : currentNode.children.keySet()) {
						// Children are re-keyed by their index in the group, so only one child per
						// member survives under the new node.
						currentNode.children.get(childsKey).setParent(
								optionalNode, i);
					}

				}
				node.children.put(keyGroup, optionalNode);
			}
		}
		for (Integer key : node.children.keySet()) {
			groupOptionality(node.children.get(key));
		}
	}

	private static OccurenceVector getOccurenceVector(int row,
			List<List<TokenClass>> matrix) {
		OccurenceVector result = new OccurenceVector();
		for (int list = 0; list < matrix.size(); list++) {
			if (matrix.get(list).get(row) != null) {
				// Every row must be at least row+1 long, or get(row) throws.
				result.vector.add(list, 1);
			} else {
				result.vector.add(list, 0);
			}
		}
		return result;
	}
}
