package tdg.cedar.softmealy;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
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

/**
 * This class learns a SOFT-MEALY transducer: <br/>
 * El algoritmo calcula una regex inicial <l1, r1, l2, r2> de manera aproximada (tokens) <br/>
 * Se la combina con un mismatch para validar o extender la regex  <br/>
 *
 */

public class Mismatch extends Learner{

	/**
	 *	Maximum number of additional tokens tried at each side of a separator.
	 */
	private final int MAXMISMATCH = 3;
		
	/** Tokenised individuals. */
	private final Map<Individual, TokenList> tokenisedInd;
	
	/**
	 * 
	 * Initialises the learner.
	 * @param tokeniser the tokeniser used to tokenise the text.
	 * @param dataset the dataset used as input.
	 * @param sep2regx converts separators into regular expressions.
	 * @param mismatcher checks whether the learnt conditions are admissible.
	 */
	public Mismatch(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regx, Mismatcher mismatcher){
		// The filter keeps only ANYTHING and the configured superclasses, so tokens are produced
		// at that level of generality.
		super(tokeniser,dataset, sep2regx, mismatcher);
		Set<TokenClass> filter = new HashSet<TokenClass>();
        filter.add(Tokeniser.ANYTHING);
        filter.addAll(tokeniser.getTokeniserConfig().getSuperClasses());
        this.tokeniser.setTokenClassesFilter(filter );
		
		// Nothing in this class adds to this map, so each individual is tokenised again every
		// time.
		tokenisedInd = new HashMap<Individual, TokenList>();
        
	}
	
	/**
	 * Learns the conditions of the transition, retrying with more tokens
	 * while the mismatcher finds mismatches.
	 * @throws IOException 
	 * @throws REException 
	 */
	protected  void learnCondition(Transition transition, SeparatorList infixes) throws IOException, REException{
		
		// The first pass uses no extra tokens; each retry rebuilds the conditions with one more
		// token per side, up to MAXMISMATCH.
		learnConditionRecur(transition, infixes, 0);

		// While the mismatch is not valid, try with more tokens
		for (int i=1; i<= MAXMISMATCH && this.mismatcher.mismatches(this.resultsets, transition, infixes); i++){
			System.out.println("Mismatch, then try with " +i + " tokens.");
			learnConditionRecur(transition, infixes, i);
		}
	}
	
	/** To implement this algorithm we need: <br/>
	 * - An object tokenizer: which has the a tree of tokenclasses (of types and subtypes) as a parameter <br/>   
	 * - For a given individual a the method tokenize(a) returns all the posible single tokens in the html page. <br/>
	 * - For each a, 	the left context L1(a) consists of the tokens preceding any occurrence of a value in a <br/>
	 * - For each a, 	the right context R1(a) consists of the tokens following any occurrence of a value in a <br/>
	 * - For a couple of individuals (a,b)	L2(a)	consists of the tokens preceding any occurrence of b priori to a<br/>
	 * - For a couple of individuals (a,b)	R2(a,b)	consists of the tokens following any occurrence of b priori to a<br/>
	 * 
	 * algorithm
	 *	1- Compute L1(a) for all the annotated individuals and their TokenClasses
	 *	2- Build a prefix patricia tree for all L1(a)
	 *	3- Apply a rule to merge nodes in the prefix patricia tree:
	 *	
	 *	 3-1 on the patricia tree when two nodes (brothers with the same generalisation) are found, they are merge to one node 
	 * 	 the goal is to reduce the number of branches of the tree.
	 * 
	 * 	 3-2 a node without a merged brother is replaced with a literal of its token
	 * 
	 * 4- build a regex for L1 by concatenating the TokenClasses of the generalised tree
	 *  
	 * 5- how to interpret: let be L1 = <l11, l12, l13, l21 ...> and L-1 = <l-11, l-12, l-13>, then on the left of a: we need to match the regex <l-11, l-12, l-13, a, l11, l12, l13, l21...>
	 * 
	 * @throws IOException 
	 * 
	 */	
	protected void learnConditionRecur(Transition transition, SeparatorList infixes , int moretokens) throws IOException{
			
		

		Set <Node <Token>> left1NodeSet = new HashSet<Node <Token>>();
		Set <Node <Token>> right1NodeSet = new HashSet<Node <Token>>();

		Set <Node <Token>> left2NodeSet = new HashSet<Node <Token>>();
		Set <Node <Token>> right2NodeSet = new HashSet<Node <Token>>();		

		List <LinkedList<Token>> left1TokenLists = new LinkedList<LinkedList<Token>>();
		List <LinkedList<Token>> right1TokenLists = new LinkedList<LinkedList<Token>>();

		List <LinkedList<Token>> left2TokenLists = new LinkedList<LinkedList<Token>>();
		List <LinkedList<Token>> right2TokenLists = new LinkedList<LinkedList<Token>>();
		
		// The case count grows on the first pass only, not on the retries.
		if (moretokens == 0)
			transition.setNumOfCases(transition.getNumOfCases()+infixes.size());
		
		// Compute L1, R1, L2 and R2 for every infix
		for (Separator infix : infixes.getSeparators()){
			NavigableMap<Integer, Token> l1 = getL1(infix, moretokens);
			// Token maps are keyed by position, so values() gives tokens in text order.
			left1TokenLists.add(new LinkedList (l1.values()));
			
			NavigableMap<Integer, Token> r1 = getR1(infix, moretokens);
			right1TokenLists.add(new LinkedList (r1.values()));
			
			NavigableMap<Integer, Token> l2 = getL2(infix, moretokens);
			left2TokenLists.add(new LinkedList (l2.values()));
			
			NavigableMap<Integer, Token> r2 = getR2(infix, moretokens);
			right2TokenLists.add(new LinkedList (r2.values()));
		}
		PatriciaTreeBuilder leftptB1 = getPatriciaTree(left1TokenLists);	
		PatriciaTreeBuilder rightptB1 = getPatriciaTree(right1TokenLists);	
		
		PatriciaTreeBuilder leftptB2 = getPatriciaTree(left2TokenLists);	
		PatriciaTreeBuilder rightptB2 = getPatriciaTree(right2TokenLists);	
		
		left1NodeSet.add(leftptB1.getRoot());
		right1NodeSet.add(rightptB1.getRoot());
		
		left2NodeSet.add(leftptB2.getRoot());
		right2NodeSet.add(rightptB2.getRoot());
		
		Node<TokenClass> generalisedLeft1 =	generaliseTree ( left1NodeSet, null);
		Node<TokenClass> generalisedRight1 = generaliseTree ( right1NodeSet, null);
		
		Node<TokenClass> generalisedLeft2 = generaliseTree ( left2NodeSet, null);
		Node<TokenClass> generalisedRight2 = generaliseTree ( right2NodeSet, null);
		
		
		String left1 = leftptB1.buildPattern(generalisedLeft1);
		// All four patterns are built with the left tree builder, so buildPattern must depend only
		// on the generalised tree it is passed.
		String right1 = leftptB1.buildPattern(generalisedRight1);
		
		String left2 = leftptB1.buildPattern(generalisedLeft2);
		String right2 = leftptB1.buildPattern(generalisedRight2);
		
		Condition origenCondition = new Condition(left1, right1);
		Condition targetCondition = new Condition(left2, right2);
		System.out.println("-------------------"+transition+"---------------------------");
		System.out.println(origenCondition.toString());
		System.out.println(targetCondition.toString());
		System.out.println("----------------------------------------------");
		transition.setOrigenCondition(origenCondition);
		transition.setTargetCondition(targetCondition);
	}
	
	
	private PatriciaTreeBuilder getPatriciaTree(List <LinkedList<Token>> ListtokenList) throws IOException{
		PatriciaTreeBuilder result = new PatriciaTreeBuilder(ListtokenList);
		
		// Single-token nodes let each tree level be generalised token by token.
		result.SplitToOneTokenNodes();
		
		return result;
		
	}
	
	/**
	 * Merges sibling nodes that share a generalisation, turns lone nodes into literals, and
	 * mirrors the result into a tree of token classes under parentClassNode.
	 */
	private Node<TokenClass> generaliseTree(Set <Node<Token>> nodeList, Node<TokenClass> parentClassNode){
		Set <Node<Token>> parents = new HashSet<Node<Token>>();
		Map <TokenClass, TokenClass> levelGeneralisation = generaliseLevel (nodeList);
		Map <TokenClass, Set<Node<Token>>> NodelevelGeneralisation = new HashMap<TokenClass, Set<Node<Token>>>();
		Map <Node<Token>, TokenClass> nodeGeneralisationMap = new HashMap<Node<Token>, TokenClass>();
		// Group the nodes in the same level by their generalisation
		for (Node<Token> currentNode : nodeList){
			// Nodes whose class got no generalisation are left out of the rebuilt tree together
			// with their subtrees.
			TokenClass nodeGen = levelGeneralisation.get(currentNode.getFirst().getTokenClass());
			if (nodeGen != null){
				if (NodelevelGeneralisation.get(nodeGen) == null){
					// the set does not exist yet, then add it
					Set <Node<Token>> nodesSet = new HashSet<Node<Token>> ();
					nodesSet.add(currentNode);
					NodelevelGeneralisation.put(nodeGen, nodesSet);
				}else{
					// another node already shares this generalisation
					NodelevelGeneralisation.get(nodeGen).add(currentNode);
				}
			}
		}
		
		
		for (TokenClass currentKey : NodelevelGeneralisation.keySet()){
			Set <Node<Token>> nodeSet = NodelevelGeneralisation.get(currentKey);
			if (nodeSet.size()>1){
				// All the nodes sharing the generalisation are merged into the first node
				int pos =0;
				Node<Token> firstNode = null;
				for (Node<Token> node : nodeSet){
					if (pos ==0){
						firstNode = node;
						firstNode.setRegex(currentKey.getRegex());
						pos++;
						parents.add(firstNode);
						nodeGeneralisationMap.put(firstNode, currentKey);
					}else{
						// The merged node's children move under the first node, so the next level
						// sees them as siblings and can merge them too.
						node.getParent().removeChild(node);
						firstNode.addChildren(new LinkedList<Node<Token>>(node.getChildren()));
						pos++;				
					}
				}
			}else{
				parents.addAll(nodeSet);
				// A single node is kept as a literal, except for the start and end of file tokens
				for (Node<Token> node : nodeSet){
					// SOF and EOF keep their own class, since they have no text to match as a
					// literal.
					if (!node.getFirst().getTokenClass().equals(Tokeniser.SOF)
							&& !node.getFirst().getTokenClass().equals(Tokeniser.EOF)){
						String literalRegex = node.getFirst().getAsLiteral();
						TokenClass literal = new TokenClass("Literal", Tokeniser.ANYTHING, literalRegex);
						nodeGeneralisationMap.put(node, literal);
					}else{
						nodeGeneralisationMap.put(node, node.getFirst().getTokenClass());
					}
				}
			}
		}
		
		
		
		for (Node<Token> currentNode : nodeGeneralisationMap.keySet()){
			Set <Node<Token>> children = new HashSet<Node<Token>>();  
			children.addAll(currentNode.getChildren());
			TokenClass tokenClass = nodeGeneralisationMap.get(currentNode);
			LinkedList <TokenClass> tokenClassList = new LinkedList <TokenClass> (); 
			tokenClassList.add(tokenClass);
			Node<TokenClass> newParent = new Node<TokenClass>(tokenClassList, parentClassNode);
			// With no parent given, the first rebuilt node becomes the root; later nodes at this
			// level hang beneath it as children rather than as siblings.
			if (parentClassNode == null){
				//The parent is the null
				parentClassNode = newParent;
			}else{
				//The parent exists
				parentClassNode.addChild(newParent);
			}
			
			if (children.size()>0){
				generaliseTree(children, newParent);
			}
		}
		
		return parentClassNode;
	}
	
	
	
	/**
	 * Maps each distinct token class on the level to one common class, trying the largest token
	 * subsets first.
	 */
	private Map<TokenClass, TokenClass> generaliseLevel (Collection<Node<Token>> nodeList){
		HashSet <TokenClass> tempClasses = new HashSet<TokenClass>(); 
		Set <Token> tokenSet = new HashSet <Token>();
		Iterator<Node<Token>> nodeListItr = nodeList.iterator();
		Node<Token> currentNode;
		Token token;
		boolean genfound = false;
		TokenClass currentTokenClass;
		Map <TokenClass, TokenClass> result = new HashMap<TokenClass, TokenClass>();
		
		while (nodeListItr.hasNext()){
			currentNode = nodeListItr.next();
			token = currentNode.getFirst();
			currentTokenClass = token.getTokenClass();
			// Only one token per class is kept, so duplicates do not make the subsets bigger.
			if (tempClasses.contains(currentTokenClass) ){
			 //if the current token already exists in the set of generalised token, then nothing is done. the repeated node  is skipped
			}else{
				tokenSet.add(token);
				tempClasses.add(currentNode.getFirst().getTokenClass());					
			}
		}
		
		//Find all the generalisations for all the tokens 
		for (int i = tokenSet.size(); (i > 0) && !genfound;i--) {
			GenericCombination<Token> genericCombination = new GenericCombination<Token>(tokenSet, i);
			// For each combination, generalize it to one token class
			while (genericCombination.hasNext()){
				Set <Token> tokenSetToGeneralise = genericCombination.next();
				TokenClass generalisationClass = tokeniser.generalise(tokenSetToGeneralise);
				if	(generalisationClass!=null){
					// Remove all the tokens from the current set of generalized tokens
					tokenSet.removeAll(tokenSetToGeneralise); 
					// Add the genereated generalisation to the current generalisation
					for (Token currentToken: tokenSetToGeneralise){
						result.put(currentToken.getTokenClass(), generalisationClass);
					}
					if (tokenSet.size()==0) genfound = true;
					// After a match the outer loop's decrement brings i back to the number of
					// tokens left, so the search restarts from the largest remaining subset.
					i = tokenSet.size()+1;
					break;
				}
			}
		}
	return result;
	}
		
	
	/**
	 * Selects the trailing tokens of the list, from the last WORD token (plus moretokens more) to the end.
	 * @param tokenList
	 * @param moretokens
	 * @return
	 */
	private NavigableMap <Integer, Token> getLeftSeparator (TokenList tokenList, int moretokens){
		// Iterate backwards until a token of type word is found
		Integer endKey = null, startKey = null;
		TokenClass wordTokenClass = null;

		// The end is always the last token; if the list is empty, lastKey throws.
		endKey = tokenList.getTokensMap().lastKey();
		for (TokenClass current : tokeniser.getTokeniserConfig().getSuperClasses()){
			if (current.getClassName().equals("WORD")){
				wordTokenClass = current;
				break;
			}
		}
		assert wordTokenClass	!= null : "WORD token class not found in the tokeniser configuration";
		Iterator<Map.Entry<Integer, Token>> backtokensItr =tokenList.reverseIterator(); 
		while (backtokensItr.hasNext()){
			Map.Entry<Integer,Token> entry = backtokensItr.next();
			TokenClass currentTokenClass = entry.getValue().getTokenClass();
			if (endKey == null){
				endKey = entry.getKey();
			}
			
			LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);
			// Non-word tokens widen the span backwards; the first word token found from the end
			// closes it, and moretokens earlier tokens are added.
			if (!tokenClassesHier.contains(wordTokenClass)){
				
				startKey = entry.getKey();
			}else {
				
				startKey = entry.getKey();
				for (int i=0; i < moretokens && backtokensItr.hasNext(); i++){
					startKey = backtokensItr.next().getKey();
				}
				break;
			}
		}
		// With no word token the span runs from the first token to the end.
		return tokenList.getTokensMap().subMap(startKey, true, endKey, true);
	}
	

	/**
	 * Selects the leading tokens of the list, up to the first WORD token (plus moretokens more).
	 * @param tokenList
	 * @param moretokens
	 * @return
	 */
	private NavigableMap <Integer, Token> getRightSeparator (TokenList tokenList, int moretokens){
		// Iterate forwards until a token of type word is found
		Integer endKey = null, startKey = null;
		TokenClass wordTokenClass = null;


		// This value is replaced during iteration, so the span ends at the first word token plus
		// moretokens, or at the last token.
		endKey = tokenList.getTokensMap().lastKey();
		for (TokenClass current : tokeniser.getTokeniserConfig().getSuperClasses()){
			if (current.getClassName().equals("WORD")){
				wordTokenClass = current;
				break;
			}
		}
		assert wordTokenClass	!= null : "WORD token class not found in the tokeniser configuration";
		Iterator<Map.Entry<Integer, Token>> tokensItr =tokenList.iterator(); 
		while (tokensItr.hasNext()){
			Map.Entry<Integer,Token> entry = tokensItr.next();
			TokenClass currentTokenClass = entry.getValue().getTokenClass();
			if (startKey == null){
				startKey = entry.getKey();
			}
			
			LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);
			// Non-word tokens widen the span forwards until the first word token found from the
			// start.
			if (!tokenClassesHier.contains(wordTokenClass)){
				
				endKey = entry.getKey();
			}else {
				
				endKey = entry.getKey();
				for (int i=0; i < moretokens && tokensItr.hasNext(); i++){
					endKey = tokensItr.next().getKey();
				}
				break;
			}
		}
		return tokenList.getTokensMap().subMap(startKey, true, endKey, true);
	}

	
	private NavigableMap<Integer, Token> getL1(Separator infix, int moretokens) throws IOException{
		Individual origen = infix.getOrigen();
		NavigableMap <Integer, Token> result;
		TokenList tokenList;
		
		if (origen !=null){
			if (!tokenisedInd.containsKey(origen)){
				TextLocator origenTextLocator = this.getResultset(origen).getTextLocator(origen)  ;
				tokenList = tokeniser.tokenise(origenTextLocator.getText());
				
			}else{
				tokenList=tokenisedInd.get(origen);
			}
			
			result = getLeftSeparator(tokenList, moretokens);
		}else{
			// A null origin gives an empty tokenisation, so that case gets only the boundary
			// tokens the tokeniser adds.
			result = this.tokeniser.tokenise("").getTokensMap();
		}
		return result;
	}

	private NavigableMap <Integer, Token> getR1(Separator infix, int moretokens) throws IOException{
		// R1 and L2 both come from the cached tokens of the text between the two individuals.
		TokenList tokenList= infix.getTokenList(tokeniser);
		NavigableMap <Integer, Token> result = getRightSeparator(tokenList, moretokens);
		return result;
	}
	

	private NavigableMap <Integer, Token> getL2(Separator infix, int moretokens) throws IOException{
		TokenList tokenList= infix.getTokenList(tokeniser);
		NavigableMap <Integer, Token> result = getLeftSeparator(tokenList, moretokens);
		return result;
	}


	private NavigableMap<Integer, Token> getR2(Separator infix, int moretokens) throws IOException{
		Individual target = infix.getTarget();
		TokenList tokenList;
		NavigableMap <Integer, Token> result;
		if (target !=null){
			if (!tokenisedInd.containsKey(target)){
				TextLocator targetTextLocator = this.getResultset(target).getTextLocator(target)  ;
				tokenList = tokeniser.tokenise(targetTextLocator.getText());
			}else{
				tokenList=tokenisedInd.get(target);
			}
			result = getRightSeparator(tokenList, moretokens);
		}else{
			// A null target is handled the same way as a null origin in getL1.
			result = this.tokeniser.tokenise("").getTokensMap();
		}
		return result;
	}

}
