/*
 * Builds the pattern tree: leaves carry a token class and an occurrence vector, and inner nodes
 * are flagged as repeated set, optional or kleen groups. Children live in a TreeMap keyed by
 * position, so iteration follows sequence order, and each child keeps its key and parent so it can
 * be moved under a new parent.
 */
package tdg.cedar.patternDetectors;

import java.util.TreeMap;

import tdg.cedar.tokeniser.TokenClass;

class PatternNode {
	boolean set;
	boolean optional;
	boolean disjunct;
	boolean kleen;
	TokenClass content;
	TreeMap<Integer, PatternNode> children;
	OccurenceVector occurenceVector;
	Integer key;
	PatternNode parent;

	public PatternNode() {
		set = false;
		disjunct = false;
		optional = false;
		children = new TreeMap<Integer, PatternNode>();
	}
	
	public PatternNode(boolean set, TokenClass content) {
		this.set = set;
		this.content = content;
		children = new TreeMap<Integer, PatternNode>();
	}

	@Override
	public String toString() {
		return content+"::set:"+set+"Opt:"+isOptional()+"disj:"+disjunct+"kleen:"+kleen+"occ"+occurenceVector;
	}
	
	/**
	 * @param parent
	 * @param position Position of node in children list of parent.
	 */
	public void setParent(PatternNode parent, int position) {
		// Also puts this node into the parent's children under position, replacing any child
		// already there; with a null parent the key stays unchanged.
		this.parent = parent;
		if (parent != null) {
			parent.children.put(position, this);
			this.key = position;
		}
	}
	
	public boolean isOptional() {
		boolean result = false;
		// A zero in the occurrence vector makes a node optional even without the flag.
		if (optional || (occurenceVector != null && occurenceVector.vector.contains(0))) {
			result = true;
		}
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof PatternNode) {
			PatternNode object = (PatternNode)obj;
			// Children, keys and occurrence vectors are ignored, so leaves with equal token
			// classes match when the detector compares repeated windows.
			if (object.set == this.set && object.optional == this.optional
					&& ((object.content == null && this.content == null) || (object.content != null && this.content != null && object.content.equals(this.content)))) 			{
				result = true;
			}
		}
		return result;
	}
	
}
