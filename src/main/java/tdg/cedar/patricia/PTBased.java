/*
 * Learns, for one transition, a pair of regex conditions that locate its origin and its target
 * from the tokens around each separating text. Each separator yields four token windows. The
 * windows of one kind are merged into a token Patricia tree. That tree is generalised level by
 * level into token classes through the tokeniser, and the resulting class tree is rendered as a
 * regex. The window size is an instance field: learnCondition widens it and learns again while the
 * mismatcher still reports mismatches, then sets it back.
 */
package tdg.cedar.patricia;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tdg.cedar.automata.Condition;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.experiments.GenericCombination;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.patriciaTree.Node;
import tdg.cedar.patriciaTree.PatriciaTreeBuilder;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.learners.Learner;

public class PTBased extends Learner {
	/**
	 * Token window per context; it is not final because learnCondition widens it between passes.
	 */
	private int MAX_NUMB_OF_TOKENS=7;
	/**
	 * Number of widened retries after the first pass, so a transition is learned at most four
	 * times.
	 */
	private final int MAXMISMATCH=3;

	public PTBased(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regx, Mismatcher mismatcher) {
		super(tokeniser, dataset, sep2regx, mismatcher);
	}

	@Override
	protected void learnCondition(Transition transition, SeparatorList infixes)throws IOException, REException {
		int numOfTokens = MAX_NUMB_OF_TOKENS;
		learnConditionRecur(transition, infixes);
		// The mismatch check runs before each retry, so a transition whose first conditions
		// already fit is learned only once; each later pass overwrites the conditions of the one
		// before.
		for(int i=1; i<=MAXMISMATCH && mismatcher.mismatches(resultsets, transition, infixes); i++){
			System.out.println("Mismatch, then try with "+i+" tokens.");
			// The window grows by the loop index, so starting from 7 the passes use 8, 10 and 13
			// tokens; it is set back for the next transition.
			MAX_NUMB_OF_TOKENS+=i;
			learnConditionRecur(transition, infixes);
		}
		MAX_NUMB_OF_TOKENS=numOfTokens;
	}

	/**
	 * Builds both conditions in one pass. For every separator it collects four windows: the
	 * origin's tail (L1), the separator's head (R1), the separator's tail (L2) and the target's
	 * head (R2). Each group of windows then becomes a tree, a generalised class tree and finally a
	 * pattern.
	 */
	private void learnConditionRecur(Transition transition, SeparatorList infixes)throws IOException {
		List<LinkedList<Token>> tokenListListL1 = new LinkedList<LinkedList<Token>>();
		List<LinkedList<Token>> tokenListListR1 = new LinkedList<LinkedList<Token>>();
		List<LinkedList<Token>> tokenListListL2 = new LinkedList<LinkedList<Token>>();
		List<LinkedList<Token>> tokenListListR2 = new LinkedList<LinkedList<Token>>();

		for (Separator infix : infixes.getSeparators()) {

			TokenList tokenListL2 = tokeniser.tokenise(infix.getSeparatingText().getText());	

			TokenList tokenListR2;
			// A separator without a target still contributes a window, tokenised from empty text,
			// so every separator adds one list to each of the four trees.
			if (infix.getTarget() != null){
				TextLocator textLocator = getResultset(infix.getTarget()).getTextLocator(infix.getTarget());
				tokenListR2 = tokeniser.tokenise(textLocator.getText());
			} else {
				tokenListR2 = tokeniser.tokenise("");
			}

			TokenList tokenListL1;						
			if (infix.getOrigen() != null){
				TextLocator textLocator =getResultset(infix.getOrigen()).getTextLocator(infix.getOrigen());
				tokenListL1 = tokeniser.tokenise(textLocator.getText());
			} else {
				tokenListL1= tokeniser.tokenise("");
			}

			// The separating text is tokenised again for R1 because R1 keeps its first tokens
			// while L2 keeps its last ones.
			TokenList tokenListR1 = tokeniser.tokenise(infix.getSeparatingText().getText());	

			// left contexts keep the last tokens, right contexts the first ones
			LinkedList<Token> L1;
			if (tokenListL1.size()>MAX_NUMB_OF_TOKENS){
				// With a window of 7 and 10 tokens this copies indexes 3 to 9. Copying out of the
				// subList view matters because the tree builder strips tokens from these lists in
				// place.
				L1 = new LinkedList<Token>(tokenListL1.getTokens().subList(tokenListL1.size() - MAX_NUMB_OF_TOKENS, tokenListL1.size()));
			}else{
				L1 = new LinkedList<Token>(tokenListL1.getTokens().subList(0, tokenListL1.size()));
			}
			LinkedList<Token> R1;
			if (tokenListR1.size()>MAX_NUMB_OF_TOKENS){
				// With a window of 7 and 10 tokens this keeps indexes 0 to 6.
				R1 = new LinkedList<Token>(tokenListR1.getTokens().subList(0, MAX_NUMB_OF_TOKENS));
			}else{
				R1 = new LinkedList<Token>(tokenListR1.getTokens().subList(0, tokenListR1.size()));
			}
			LinkedList<Token> L2;
			if (tokenListL2.size()>MAX_NUMB_OF_TOKENS){
				L2 = new LinkedList<Token>(tokenListL2.getTokens().subList(tokenListL2.size() - MAX_NUMB_OF_TOKENS, tokenListL2.size()));
			}else{
				L2 = new LinkedList<Token>(tokenListL2.getTokens().subList(0, tokenListL2.size()));
			}
			LinkedList<Token> R2;
			if (tokenListR2.size()>MAX_NUMB_OF_TOKENS){
				R2 = new LinkedList<Token>(tokenListR2.getTokens().subList(0, MAX_NUMB_OF_TOKENS));
			}else{
				R2 = new LinkedList<Token>(tokenListR2.getTokens().subList(0, tokenListR2.size()));
			}

			tokenListListL1.add(L1);
			tokenListListR1.add(R1);

			tokenListListL2.add(L2);
			tokenListListR2.add(R2);
		}

		// Each tree gets a start-of-file root and is then split so every node holds one token,
		// which generaliseTree relies on since it reads only a node's first token.
		PatriciaTreeBuilder ptbL1 = getPatriciaTree(tokenListListL1);
		PatriciaTreeBuilder ptbR1 = getPatriciaTree(tokenListListR1);
		PatriciaTreeBuilder ptbL2 = getPatriciaTree(tokenListListL2);
		PatriciaTreeBuilder ptbR2 = getPatriciaTree(tokenListListR2);

		// Generalisation starts from a level holding just the root, and the class node returned
		// for it becomes the root of the class tree.
		HashSet<Node<Token>> transitionNodeSetL1 = new HashSet<Node<Token>>();
		transitionNodeSetL1.add(ptbL1.getRoot());
		HashSet<Node<Token>> transitionNodeSetR1 = new HashSet<Node<Token>>();
		transitionNodeSetR1.add(ptbR1.getRoot());

		HashSet<Node<Token>> transitionNodeSetL2 = new HashSet<Node<Token>>();
		transitionNodeSetL2.add(ptbL2.getRoot());
		HashSet<Node<Token>> transitionNodeSetR2 = new HashSet<Node<Token>>();
		transitionNodeSetR2.add(ptbR2.getRoot());

		Node<TokenClass> generalisedTransitionL1 = generaliseTree(transitionNodeSetL1, null);
		Node<TokenClass> generalisedTransitionR1 = generaliseTree(transitionNodeSetR1, null);
		Node<TokenClass> generalisedTransitionL2 = generaliseTree(transitionNodeSetL2, null);
		Node<TokenClass> generalisedTransitionR2 = generaliseTree(transitionNodeSetR2, null);

		// buildPattern reads only the node it is given, so rendering all four trees through ptbL2
		// gives the same strings as using each tree's own builder.
		String L1pattern = ptbL2.buildPattern(generalisedTransitionL1);
		String R1pattern = ptbL2.buildPattern(generalisedTransitionR1);
		String L2pattern = ptbL2.buildPattern(generalisedTransitionL2);	
		String R2pattern = ptbL2.buildPattern(generalisedTransitionR2);	



		// The origin condition pairs the pattern from the end of the origin text with the one from
		// the start of the separator; the target condition pairs the separator's end with the
		// target's start.
		Condition origenCondition = new Condition(Condition.Behaviour.UNTIL, L1pattern, R1pattern);
		Condition targetCondition = new Condition(Condition.Behaviour.UNTIL, L2pattern, R2pattern); 

		System.out.println("-------------------"+transition+"--------------------");
		System.out.println(origenCondition.toString());
		System.out.println(targetCondition.toString());

		transition.setOrigenCondition(origenCondition);
		transition.setTargetCondition(targetCondition);
	}

	private PatriciaTreeBuilder getPatriciaTree(List<LinkedList<Token>> ListtokenList)throws IOException  {

		PatriciaTreeBuilder result = new PatriciaTreeBuilder(ListtokenList);
		result.SplitToOneTokenNodes();
		return result;
	}

	/**
	 * Generalises one level of sibling token nodes and recurses into their children, building a
	 * parallel tree of token classes under parentClassNode. Siblings whose classes share a
	 * generalisation are merged, which reshapes the token tree in place. Nodes whose class has no
	 * entry in the level map are not grouped and get no class node. At the top call
	 * parentClassNode is null, so the first new class node takes its place and is returned; the
	 * values returned by recursive calls are ignored.
	 */
	private Node<TokenClass> generaliseTree(Set<Node<Token>> nodeList, Node<TokenClass> parentClassNode){
		Set<Node<Token>> parents = new HashSet<Node<Token>>();
		Map<TokenClass,TokenClass> levelGeneralisation= generaliseLevel(nodeList);


		Map<TokenClass,Set<Node<Token>>> NodelevelGeneralisation = new HashMap<TokenClass, Set<Node<Token>>>();
		Map<Node<Token>,TokenClass> nodeGeneralisationMap = new HashMap<Node<Token>, TokenClass>();

		for (Node<Token> currentNode: nodeList){

			// Nodes are looked up by the class of their only token, so all nodes of one class fall
			// into the same group.
			TokenClass nodeGen=levelGeneralisation.get(currentNode.getFirst().getTokenClass());
			if (nodeGen!=null){

				if(NodelevelGeneralisation.get(nodeGen)==null){
					Set<Node<Token>> nodesSet = new HashSet<Node<Token>>();
					nodesSet.add(currentNode);
					NodelevelGeneralisation.put(nodeGen, nodesSet);
				}else{
					NodelevelGeneralisation.get(nodeGen).add(currentNode);
				}
			}
		}

		for (TokenClass currentKey:NodelevelGeneralisation.keySet()){
			Set<Node<Token>> nodeSet = NodelevelGeneralisation.get(currentKey);
			if (nodeSet.size()>1){
				// nodes sharing a generalisation are merged into the first one
				int pos=0;
				Node<Token> firstNode=null;
				for(Node<Token> node:nodeSet){
					if(pos==0){
						firstNode=node;
						firstNode.setRegex(currentKey.getRegex());
						pos++;
						parents.add(firstNode);
						nodeGeneralisationMap.put(firstNode, currentKey);
					}else {
						// The duplicate is detached from its parent, and its subtrees move under
						// the kept node, where addChild merges those with the same leading token,
						// so they are generalised together in the recursive call.
						node.getParent().removeChild(node);
						firstNode.addChildren(new LinkedList<Node<Token>>(node.getChildren()));
						pos++;
					}
				}
			}else {
				// A lone node keeps a specific class instead of the shared generalisation: start
				// and end markers keep their own class, and any other token becomes a literal
				// class built from its own text.
				parents.addAll(nodeSet);
				for (Node<Token> node :nodeSet) {
					if(node.getFirst().getTokenClass().equals(Tokeniser.SOF)||node.getFirst().getTokenClass().equals(Tokeniser.EOF)){
						nodeGeneralisationMap.put(node, node.getFirst().getTokenClass());
					}else{
						String literalRegex = node.getFirst().getAsLiteral();
						TokenClass literal = new TokenClass("Literal", Tokeniser.ANYTHING,literalRegex);
						nodeGeneralisationMap.put(node, literal);
					} 
				}
			}
		}

		for(Node<Token> currentNode:nodeGeneralisationMap.keySet()){
			// Children are copied into a set before recursing, because the recursive call may
			// detach some of them from currentNode while merging.
			Set<Node<Token>> children = new HashSet<Node<Token>>();
			children.addAll(currentNode.getChildren());
			TokenClass tokenClass=nodeGeneralisationMap.get(currentNode);
			LinkedList<TokenClass> tokenClassList = new LinkedList<TokenClass>();
			tokenClassList.add(tokenClass);
			// The constructor only records the parent; addChild below registers the node in the
			// parent's child map, keyed by its class.
			Node<TokenClass> newParent = new Node<TokenClass>(tokenClassList,parentClassNode);
			if (parentClassNode==null){
				parentClassNode=newParent;
			}else{			
				parentClassNode.addChild(newParent);
			}
			if (children.size()>0){
				generaliseTree(children,newParent);
			}
		}

		return parentClassNode;
	}


	/**
	 * Maps each token class present on a level to a broader class from the tokeniser. Only one
	 * sample token per class is kept, and combinations are tried from the full set downwards. A
	 * class that no combination, down to size one, generalises is left out of the map.
	 */
	private Map<TokenClass,TokenClass> generaliseLevel(Collection<Node<Token>> nodeList){
		HashSet<TokenClass> tempClasses = new HashSet<TokenClass>();
		Set<Token> tokenSet = new HashSet<Token>();
		Iterator<Node<Token>> nodeListItr = nodeList.iterator();
		boolean genfound=false;

		Map<TokenClass,TokenClass> result = new HashMap<TokenClass,TokenClass>();
		while (nodeListItr.hasNext()){
			Node<Token> currentNode = nodeListItr.next();
			Token token =currentNode.getFirst();
			TokenClass currentTokenClass = token.getTokenClass();
			if(!tempClasses.contains(currentTokenClass)){
				tokenSet.add(token);
				tempClasses.add(currentNode.getFirst().getTokenClass());
			}
		}

		// try the largest combinations first, restarting after each generalisation found
		for(int i=tokenSet.size(); i>0 && !genfound; i--) {
			GenericCombination<Token> genericCombination = new GenericCombination<Token>(tokenSet, i);
			while(genericCombination.hasNext()) {
				Set<Token> tokenSetToGeneralise = genericCombination.next();

				TokenClass generalisationClass = tokeniser.generalise(tokenSetToGeneralise);
				if (generalisationClass != null) {
					tokenSet.removeAll(tokenSetToGeneralise);
					for (Token currentToken :tokenSetToGeneralise){
						result.put(currentToken.getTokenClass(),generalisationClass );
					}
					if(tokenSet.size()==0){
						genfound=true;
					}
					// Setting i to the remaining count plus one makes the loop decrement restart
					// at the largest size left. Example: with four classes, a three-token
					// combination generalises, one token remains, i becomes 2 and then 1, so it is
					// tried alone. When nothing remains, genfound ends the loop.
					i = tokenSet.size()+1;
					break;
				}
			}
		}
		return result;
	}
}
