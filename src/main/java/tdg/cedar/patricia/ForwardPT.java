/*
 * Turns lists of separator tokens into a regular expression: a Patricia tree is built over them,
 * generalised level by level, and then rendered. Both public builders run the same steps.
 * getPatriciaTree splits the tree into one-token nodes, and generaliseTree walks it from the root.
 * At each level, generaliseLevel asks the tokeniser for broader token classes that cover several
 * sibling classes. Siblings that share a broader class are merged in the builder's own token tree
 * before buildPattern reads the new TokenClass tree.
 */
package tdg.cedar.patricia;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tdg.cedar.experiments.GenericCombination;
import tdg.cedar.patriciaTree.Node;
import tdg.cedar.patriciaTree.PatriciaTreeBuilder;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.Tokeniser;

/**
 * 
 * The Approach Called Forward PT
 *
 */
public class ForwardPT extends Separator2Regex {

	/**
	 * Passes the tokeniser to the superclass; generaliseLevel later reads it through the inherited
	 * tokeniser field.
	 */
	public ForwardPT(Tokeniser tokeniser) {
		super(tokeniser);
	}

	@Override
	public String buildLeftRegex(List<LinkedList<Token>> separators) throws IOException {

		Set<Node<Token>> left1NodeSet = new HashSet<Node<Token>>();
		PatriciaTreeBuilder leftptB1 = getPatriciaTree(separators);
		// The root is wrapped in a set because generaliseTree takes one level of sibling nodes at
		// a time, and a null parent makes the first class node it creates the returned root.
		left1NodeSet.add(leftptB1.getRoot());
		Node<TokenClass> generalisedLeft1 = generaliseTree(left1NodeSet, null);
		// buildPattern gets the generalised TokenClass tree from the same builder whose token tree
		// generaliseTree has just altered.
		String result = leftptB1.buildPattern(generalisedLeft1);
		return result;
	}

	@Override
	public String buildRightRegex(List<LinkedList<Token>> separators) throws IOException {

		// Runs the same steps as buildLeftRegex; the two sides differ only in the separator lists
		// callers pass in.
		Set<Node<Token>> right1NodeSet = new HashSet<Node<Token>>();
		PatriciaTreeBuilder rightptB1 = getPatriciaTree(separators);
		right1NodeSet.add(rightptB1.getRoot());
		Node<TokenClass> generalisedRight1 = generaliseTree(right1NodeSet, null);
		String result = rightptB1.buildPattern(generalisedRight1);
		return result;
	}

	/**
	 * Gets the Patricia Tree
	 * 
	 * @param ListtokenList
	 * @return
	 * @throws IOException
	 */
	private PatriciaTreeBuilder getPatriciaTree(List<LinkedList<Token>> ListtokenList) throws IOException {
		PatriciaTreeBuilder result = new PatriciaTreeBuilder(ListtokenList);
		// Splitting into one-token nodes lets generaliseTree judge each node by getFirst() alone.
		result.SplitToOneTokenNodes();
		return result;
	}

	/**
	 * Generalises the Patricia Tree
	 * 
	 * @param nodeList
	 * @param parentClassNode
	 * @return
	 */
	private Node<TokenClass> generaliseTree(Set<Node<Token>> nodeList, Node<TokenClass> parentClassNode) {
		Set<Node<Token>> parents = new HashSet<Node<Token>>();
		// Map of TokenClasses that are to be generalised
		Map<TokenClass, TokenClass> levelGeneralisation = generaliseLevel(nodeList);
		// a map of the TokenClasses to their Nodes
		Map<TokenClass, Set<Node<Token>>> NodelevelGeneralisation = new HashMap<TokenClass, Set<Node<Token>>>();
		// Map of Nodes that are to be generalised
		Map<Node<Token>, TokenClass> nodeGeneralisationMap = new HashMap<Node<Token>, TokenClass>();

		// Groups this level's nodes by the broader class their token class maps to; a node whose
		// class has no entry in levelGeneralisation joins no group.
		for (Node<Token> currentNode : nodeList) {
			TokenClass nodeGen = levelGeneralisation.get(currentNode.getFirst().getTokenClass());
			if (nodeGen != null) {
				if (NodelevelGeneralisation.get(nodeGen) == null) {
					Set<Node<Token>> nodesSet = new HashSet<Node<Token>>();
					nodesSet.add(currentNode);
					NodelevelGeneralisation.put(nodeGen, nodesSet);
				} else {
					NodelevelGeneralisation.get(nodeGen).add(currentNode);
				}
			}
		}

		for (TokenClass currentKey : NodelevelGeneralisation.keySet()) {
			Set<Node<Token>> nodeSet = NodelevelGeneralisation.get(currentKey);
			// When two or more siblings share a broader class, the first one the HashSet yields is
			// kept and given that class's regex. Every other sibling is detached from its parent,
			// and its children move under the kept node, so their subtrees are generalised
			// together at the next level. Which node is kept depends on hash order.
			if (nodeSet.size() > 1) {
				int pos = 0;
				Node<Token> firstNode = null;
				for (Node<Token> node : nodeSet) {
					if (pos == 0) {
						firstNode = node;
						firstNode.setRegex(currentKey.getRegex());
						pos++;
						parents.add(firstNode);
						nodeGeneralisationMap.put(firstNode, currentKey);
					} else {
						node.getParent().removeChild(node);
						firstNode.addChildren(new LinkedList<Node<Token>>(node.getChildren()));
						pos++;
					}
				}
			} else {
				// A node alone in its group is not generalised: it becomes a literal class built
				// from its own text, except SOF and EOF tokens, which keep their own class.
				parents.addAll(nodeSet);
				for (Node<Token> node : nodeSet) {
					if (!node.getFirst().getTokenClass().equals(Tokeniser.SOF) 
							&& !node.getFirst().getTokenClass().equals(Tokeniser.EOF)) {
						
						String literalRegex = node.getFirst().getAsLiteral();
						TokenClass literal = new TokenClass("Literal", Tokeniser.ANYTHING, literalRegex);
						nodeGeneralisationMap.put(node, literal);
					} else {
						nodeGeneralisationMap.put(node, node.getFirst().getTokenClass());
					}
				}
			}
		}

		// Builds one TokenClass node per kept token node. With a null parentClassNode, the first
		// new node becomes parentClassNode and later ones at this level become its children; the
		// top call passes only the root, so it yields a single root.
		for (Node<Token> currentNode : nodeGeneralisationMap.keySet()) {
			Set<Node<Token>> children = new HashSet<Node<Token>>();
			// Children are copied after merging, so a kept node carries the children it gained
			// from merged siblings into the recursive call.
			children.addAll(currentNode.getChildren());

			TokenClass tokenClass = nodeGeneralisationMap.get(currentNode);
			LinkedList<TokenClass> tokenClassList = new LinkedList<TokenClass>();

			// add in the first token class
			tokenClassList.add(tokenClass);

			Node<TokenClass> newParent = new Node<TokenClass>(tokenClassList, parentClassNode);
			if (parentClassNode == null) {
				parentClassNode = newParent;
			} else {
				parentClassNode.addChild(newParent);
			}
			if (children.size() > 0) {
				// The returned node is not needed here, since the new nodes are already linked
				// under newParent.
				generaliseTree(children, newParent);
			}
		}
		return parentClassNode;
	}

	/**
	 * Generalises specified level of the tree
	 * 
	 * @param nodeList
	 * @return
	 */
	private Map<TokenClass, TokenClass> generaliseLevel(Collection<Node<Token>> nodeList) {
		// Keeps one representative token per distinct token class, whichever node with that class
		// comes first in iteration order.
		HashSet<TokenClass> tempClasses = new HashSet<TokenClass>();
		Set<Token> tokenSet = new HashSet<Token>();
		Iterator<Node<Token>> nodeListItr = nodeList.iterator();
		boolean genfound = false;
		Map<TokenClass, TokenClass> result = new HashMap<TokenClass, TokenClass>();

		while (nodeListItr.hasNext()) {
			Node<Token> currentNode = nodeListItr.next();
			Token token = currentNode.getFirst();
			TokenClass currentTokenClass = token.getTokenClass();
			if (!tempClasses.contains(currentTokenClass)) {
				tokenSet.add(token);
				tempClasses.add(currentNode.getFirst().getTokenClass());
			}
		}

		// for i = token set size down to 1
		for (int i = tokenSet.size(); i > 0 && !genfound; i--) {
			GenericCombination<Token> genericCombination = new GenericCombination<Token>(tokenSet, i);
			// if there is a generalisation
			while (genericCombination.hasNext()) {
				Set<Token> tokenSetToGeneralise = genericCombination.next();
				TokenClass generalisationClass = tokeniser.generalise(tokenSetToGeneralise);

				if (generalisationClass != null) {
					tokenSet.removeAll(tokenSetToGeneralise);

					for (Token currentToken : tokenSetToGeneralise) {
						result.put(currentToken.getTokenClass(), generalisationClass);
					}

					// genfound stops the outer loop once every class is covered; classes never
					// covered get no entry in result.
					if (tokenSet.size() == 0) {
						genfound = true;
					}

					// Restarts the search on what is left: i is set to the remaining count plus
					// one, so the loop's i-- lands on that count. For classes A, B and C where
					// only {A, B} generalises to X, the pass at size 2 maps A and B to X and
					// leaves {C}, and the next pass tries {C} alone at size 1.
					i = tokenSet.size() + 1;
					break;
				}
			}
		}
		return result;
	}
}
