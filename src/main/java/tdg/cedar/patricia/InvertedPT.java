/*
 * Turns lists of separator tokens into regular expressions through a Patricia tree, building the
 * left side over reversed token lists. buildLeftRegex reverses each list while keeping EOF tokens
 * last, so separators are grouped by the tokens they share at their end, and buildInversePattern
 * renders that tree. buildRightRegex keeps token order and uses buildPattern. On both sides,
 * generaliseTree walks one level of siblings at a time and generaliseLevel asks the tokeniser for
 * broader classes. Siblings that share a class are merged in the token tree itself before the
 * TokenClass tree is rendered.
 */
package tdg.cedar.patricia;

import java.io.IOException;
import java.util.ArrayList;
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
 * Inverted Patricia Tree
 *	
 *
 */
public class InvertedPT  extends Separator2Regex{
	
	/**
	 * Passes the tokeniser to the superclass; generaliseLevel reads it through the inherited
	 * tokeniser field.
	 */
	public InvertedPT(Tokeniser tokeniser) {
		super(tokeniser);
	}
	
	@Override
	public String buildLeftRegex(List<LinkedList<Token>> separators) throws IOException{

		//invert the token ordering
		List<LinkedList<Token>> invertedTokens = new ArrayList<LinkedList<Token>>();
		Set<Node<Token>> left1NodeSet = new HashSet<Node<Token>>();
		
		// Each token is put at the front, which reverses the list, but an EOF token goes to the
		// back. For x, y, EOF the result is y, x, EOF, so the reversed list still ends with EOF.
		for (LinkedList<Token> infix: separators) {
			//add to the left
			LinkedList<Token> invertedList = new LinkedList<Token>();
			Iterator<Token> Itr = infix.iterator();
			while (Itr.hasNext()){
				Token currentToken = Itr.next();
				if (!currentToken.getTokenClass().equals(Tokeniser.EOF)){
					invertedList.addFirst(currentToken);
				} else {
					//if EOF then we want it at the end to preserve the order
					invertedList.addLast(currentToken);
				}
			}
			//add reversed list
			invertedTokens.add(invertedList);
		}
		
		// The tree is built over the reversed lists, so a shared prefix in it stands for a shared
		// ending in the original separators; buildInversePattern, not buildPattern, renders it.
		PatriciaTreeBuilder leftptB1 = getPatriciaTree(invertedTokens);
		left1NodeSet.add(leftptB1.getRoot());
		Node<TokenClass> generalisedLeft1 = generaliseTree(left1NodeSet, null);
		String result = leftptB1.buildInversePattern(generalisedLeft1);
		return result;
	}
	
	@Override
	public String buildRightRegex(List<LinkedList<Token>> separators) throws IOException{
		
		// The right side keeps the original token order and renders with buildPattern.
		Set<Node<Token>> right1NodeSet  = new HashSet<Node<Token>>();		
		PatriciaTreeBuilder rightptB1 = getPatriciaTree(separators);
		right1NodeSet.add(rightptB1.getRoot());
		Node<TokenClass> generalisedRight1 = generaliseTree(right1NodeSet, null);
		String result = rightptB1.buildPattern(generalisedRight1);
		return result;
		
	}
	
	/**Gets the Patricia Tree
	 * @param ListtokenList
	 * @return
	 * @throws IOException
	 */
	private PatriciaTreeBuilder getPatriciaTree(List<LinkedList<Token>> ListtokenList) throws IOException{
		PatriciaTreeBuilder result = new PatriciaTreeBuilder(ListtokenList);
		// Each node is split to hold one token, which lets generaliseTree judge each node by
		// getFirst() alone.
		result.SplitToOneTokenNodes();
		return result;
	}
	
	/**
	 * Generalises the Patricia Tree
	 * @param nodeList
	 * @param parentClassNode
	 * @return
	 */
	private Node<TokenClass> generaliseTree(Set<Node<Token>> nodeList, Node<TokenClass> parentClassNode){
		Set<Node<Token>> parents = new HashSet<Node<Token>>();
		//Map of TokenClasses that are to be generalised
		Map<TokenClass, TokenClass> levelGeneralisation = generaliseLevel(nodeList);
		//a map of the TokenClasses to their Nodes
		Map<TokenClass, Set<Node<Token>>> NodelevelGeneralisation = new HashMap<TokenClass, Set<Node<Token>>>();
		//Map of Nodes that are to be generalised
		Map<Node<Token>, TokenClass> nodeGeneralisationMap = new HashMap<Node<Token>, TokenClass>();
		
		// Groups the nodes of one level by the broader class generaliseLevel mapped their token
		// class to; a node whose class has no mapping joins no group.
		for (Node<Token> currentNode: nodeList){
			TokenClass nodeGen = levelGeneralisation.get(currentNode.getFirst().getTokenClass());
			if (nodeGen != null){
				if (NodelevelGeneralisation.get(nodeGen) == null){
					Set<Node<Token>> nodesSet = new HashSet<Node<Token>>();
					nodesSet.add(currentNode);
					NodelevelGeneralisation.put(nodeGen, nodesSet);
				} else {
					NodelevelGeneralisation.get(nodeGen).add(currentNode);
				}
			} 
		}
		
		for (TokenClass currentKey: NodelevelGeneralisation.keySet()){
			Set<Node<Token>> nodeSet = NodelevelGeneralisation.get(currentKey);
			// The kept node is whichever one the HashSet yields first, and it takes the broader
			// class's regex. Every other node in the group is removed from its parent, and its
			// children move under the kept node, so the next level generalises them all together.
			// This changes the builder's token tree in place.
			if (nodeSet.size() > 1){//there is something to generalise
				int pos = 0;
				Node<Token> firstNode = null;
				for (Node<Token> node: nodeSet){					
					if (pos == 0){
						firstNode = node;
						firstNode.setRegex(currentKey.getRegex());
						pos ++;
						parents.add(firstNode);
						nodeGeneralisationMap.put(firstNode, currentKey);
						continue;
					}
					node.getParent().removeChild(node);
					firstNode.addChildren(new LinkedList<Node<Token>>(node.getChildren()));
					pos ++;			
				}
			} else {
				parents.addAll(nodeSet);
				for (Node<Token> node: nodeSet){//no information on which to generalise for next level
					
					// A node alone in its group becomes a literal class made from its own text,
					// except SOF and EOF tokens, which keep their own class.
					if (!node.getFirst().getTokenClass().equals(Tokeniser.SOF) && !node.getFirst().getTokenClass().equals(Tokeniser.EOF)){

						String literalRegex = node.getFirst().getAsLiteral();
						TokenClass literal = new TokenClass("Literal", Tokeniser.ANYTHING, literalRegex );
						nodeGeneralisationMap.put(node, literal);
					} else {
						
						nodeGeneralisationMap.put(node, node.getFirst().getTokenClass());
					}
				}
			}
		}
		
		// Creates one TokenClass node per kept token node. On the top call parentClassNode is
		// null, so the first node created becomes the returned root and any later ones at that
		// level become its children.
		for (Node<Token> currentNode: nodeGeneralisationMap.keySet()){					
			Set<Node<Token>> children = new HashSet<Node<Token>>();
			// Copied after merging, so children moved over from removed siblings are included in
			// the recursion.
			children.addAll(currentNode.getChildren());
		
			TokenClass tokenClass = nodeGeneralisationMap.get(currentNode);
			LinkedList<TokenClass> tokenClassList = new LinkedList<TokenClass>();
			
			//add in the first token class
			tokenClassList.add(tokenClass);
	
	
			Node<TokenClass> newParent = new Node<TokenClass>(tokenClassList, parentClassNode);
			if (parentClassNode == null){
				parentClassNode = newParent;
			} else {
				parentClassNode.addChild(newParent);
			}
			if (children.size() > 0){
				// The returned node is not needed here, since newParent already links the new
				// children.
				generaliseTree(children, newParent);
			}
		}
		return parentClassNode;
	}
	
	/**
	 * Generalises specified level of the tree
	 * @param nodeList
	 * @return
	 */
	private Map<TokenClass, TokenClass> generaliseLevel (
			Collection<Node<Token>> nodeList){
		// Keeps one token per distinct token class, the first met in iteration order, so
		// generalise sees each class only once.
		HashSet<TokenClass> tempClasses = new HashSet<TokenClass>();
		Set<Token> tokenSet = new HashSet<Token>();		
		Iterator<Node<Token>> nodeListItr = nodeList.iterator();
		boolean genfound = false;
		Map<TokenClass, TokenClass> result = new HashMap<TokenClass, TokenClass>();
		
		while (nodeListItr.hasNext()){
			Node<Token> currentNode = nodeListItr.next();
			Token token = currentNode.getFirst();
			TokenClass currentTokenClass = token.getTokenClass();
			if (!tempClasses.contains(currentTokenClass)){
				tokenSet.add(token);
				tempClasses.add(currentNode.getFirst().getTokenClass());
			}
		}
		
		//for i = token set size down to 1
		for (int i = tokenSet.size(); i>0 && !genfound; i-- ){
			GenericCombination<Token> genericCombination = 
					new GenericCombination<Token>(tokenSet, i);
			Set<Token> tokenSetToGeneralise;
			//if there is a generalisation
			while (genericCombination.hasNext()){
				tokenSetToGeneralise = genericCombination.next();
				TokenClass generalisationClass = tokeniser.generalise(tokenSetToGeneralise);
				
				if (generalisationClass != null){
					tokenSet.removeAll(tokenSetToGeneralise);
					
					for (Token currentToken: tokenSetToGeneralise){
						result.put(currentToken.getTokenClass(), generalisationClass);
					}
					
					if (tokenSet.size() == 0){
						genfound = true;
					}
					// Sets i to the remaining count plus one, so that after i-- the search
					// restarts over all remaining tokens. With classes A, B and C where only {B,
					// C} generalises, the passes at sizes 3 and 2 find {B, C}, and then size 1
					// tries A. If A also generalises, genfound ends the loop; otherwise A stays
					// unmapped.
					i = tokenSet.size() + 1;
					break;
				}
			}
		}
		return result;
	}
}
