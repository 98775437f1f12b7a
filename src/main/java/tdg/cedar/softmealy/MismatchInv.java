/*
 * Learns, for each transition, two conditions from a list of separating infixes. The origin
 * condition pairs the tail of the origin individual's text with the head of the infix, and the
 * target condition pairs the tail of the infix with the head of the target individual's text.
 * learnConditionRecur cuts those four token sequences around the nearest WORD-class token, loads
 * each group of sequences into a Patricia tree, generalises the tree level by level into token
 * classes and turns the result into regular expressions. mismatches then tests the learnt
 * conditions against the texts; while they still match somewhere, learnCondition repeats learning
 * with one to MAXMISMATCH extra tokens per side.
 */
package tdg.cedar.softmealy;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.RE;
import gnu.regexp.REMatch;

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

public class MismatchInv extends Learner {
    /**
     * Upper bound of the retry loop in learnCondition: after the first pass, learning is repeated
     * with 1, 2 and at most 3 extra tokens, so a transition gets at most four passes.
     */
    private final int MAXMISMATCH = 3;

    /**
     * Token lists keyed by individual; getL1 and getR2 look an individual up here before
     * tokenising its text and, on a hit, use the stored list instead.
     */
    private final Map<Individual, TokenList> tokenisedInd;

	public MismatchInv(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regex, Mismatcher mismatcher) {
		super(tokeniser,	dataset,sep2regex, mismatcher);

		// Filter handed to this.tokeniser before any learning: ANYTHING plus the configured
		// superclasses. All later tokenising in getL1, getR1, getL2 and getR2 goes through that
		// same tokeniser.
		Set<TokenClass> filter = new HashSet<TokenClass>();
		filter.add(Tokeniser.ANYTHING);
		filter.addAll(tokeniser.getTokeniserConfig().getSuperClasses());
		this.tokeniser.setTokenClassesFilter(filter);

        this.tokenisedInd = new HashMap<Individual, TokenList>();
	}

    @Override
    protected void learnCondition(Transition transition, SeparatorList infixes) throws IOException {
        // The first pass takes no extra tokens, which is why i starts at 1. Each later pass
        // replaces the transition's conditions, so whatever the last pass learnt is kept even if
        // it still mismatches after MAXMISMATCH retries.
        learnConditionRecur(transition, infixes, 0);

        // While the learnt conditions mismatch, retry taking more tokens
        int i = 1;
        while ((i <= MAXMISMATCH) && mismatches(transition, infixes)) {
            System.out.println("Mismatch, then try with "+i+" tokens.");
            learnConditionRecur(transition, infixes, i);
            i++;
        }

    }

    /**
     * Builds both conditions of the transition from every infix: L1 and R2 come from the origin
     * and target texts, and R1 and L2 come from the infix. Each group of sequences is generalised
     * through a Patricia tree, and the resulting regex pairs are stored on the transition.
     * moretokens widens every cut by that many tokens past the WORD-class token where the cut
     * would otherwise stop.
     */
    protected void learnConditionRecur(Transition transition, SeparatorList infixes, int moretokens) throws IOException{

		Set<Node<Token>> left1NodeSet = new HashSet<Node<Token>>();
		Set<Node<Token>> right1NodeSet = new HashSet<Node<Token>>();

		Set<Node<Token>> left2NodeSet = new HashSet<Node<Token>>();
		Set<Node<Token>> right2NodeSet = new HashSet<Node<Token>>();


		List<LinkedList<Token>> left1TokenLists = new LinkedList<LinkedList<Token>>();
		List<LinkedList<Token>> right1TokenLists = new LinkedList<LinkedList<Token>>();

        List<LinkedList<Token>> left2TokenLists = new LinkedList<LinkedList<Token>>();
        List<LinkedList<Token>> right2TokenLists = new LinkedList<LinkedList<Token>>();

        // The case count grows by infixes.size() on the first pass only, not on the retries.
        if (moretokens == 0)
            transition.setNumOfCases(transition.getNumOfCases()+infixes.size());

		for (Separator infix : infixes.getSeparators()) {
			// getting left separator
			NavigableMap<Integer,Token> l1 = getL1(infix, moretokens);

			// Left sequences are stored reversed with their last token moved to the end, the order
			// the inverse pattern expects: for keys 1..4 holding a, b, c, d the list becomes c, b,
			// a, d.
			Map.Entry<Integer,Token> dolar = l1.lastEntry();
			l1.remove(dolar.getKey());
			LinkedList<Token> l1tokens = new LinkedList<Token>(l1.descendingMap().values());
			l1tokens.add(dolar.getValue());	//Adding to the left separator because of the inverse pattern
			left1TokenLists.add(l1tokens);
			// The left map may be a view backed by the token list, since getLeftSeparator returns
			// a subMap or the list's own map, so the removed last entry is put back to leave that
			// list as it was.
			l1.put(dolar.getKey(), dolar.getValue());

			// Getting right separator
			NavigableMap<Integer,Token> r1 = getR1(infix, moretokens);
            // Right sequences keep their natural key order, first token first.
            right1TokenLists.add(new LinkedList<Token>(r1.values()));

            // getting left separator
            NavigableMap<Integer,Token> l2 = getL2(infix, moretokens);

            Map.Entry<Integer,Token> dolar2 = l2.lastEntry();
            l2.remove(dolar2.getKey());
            LinkedList<Token> l2tokens = new LinkedList<Token>(l2.descendingMap().values());
            l2tokens.add(dolar2.getValue());	//Adding to the left separator because of the inverse pattern
            left2TokenLists.add(l2tokens);
            l2.put(dolar2.getKey(), dolar2.getValue());

            // Getting right separator
            NavigableMap<Integer,Token> r2 = getR2(infix, moretokens);
            right2TokenLists.add(new LinkedList<Token>(r2.values()));

		}

		// Building both parts trees
		PatriciaTreeBuilder leftptB1 = getPatriciaTree(left1TokenLists);
		PatriciaTreeBuilder rightptB1 = getPatriciaTree(right1TokenLists);
        PatriciaTreeBuilder leftptB2 = getPatriciaTree(left2TokenLists);
        PatriciaTreeBuilder rightptB2 = getPatriciaTree(right2TokenLists);


		// Getting root nodes
		left1NodeSet.add(leftptB1.getRoot());
		right1NodeSet.add(rightptB1.getRoot());
        left2NodeSet.add(leftptB2.getRoot());
        right2NodeSet.add(rightptB2.getRoot());

		//Generalising condition over both parts
		Node<TokenClass> generalisedLeft1 = generaliseTree(left1NodeSet, null);
		Node<TokenClass> generalisedRight1 = generaliseTree(right1NodeSet, null);
        Node<TokenClass> generalisedLeft2 = generaliseTree(left2NodeSet, null);
        Node<TokenClass> generalisedRight2 = generaliseTree(right2NodeSet, null);

        //Producing both separators as a regular expresion
		String left1 = leftptB1.buildInversePattern(generalisedLeft1);
		String right1 = leftptB1.buildPattern(generalisedRight1);

		String left2 = leftptB1.buildInversePattern(generalisedLeft2);
        String right2 = leftptB1.buildPattern(generalisedRight2);

        //Producing conditions
		Condition origenCondition = new Condition(left1, right1);
        Condition targetCondition = new Condition(left2, right2);

System.out.println("-------------------" + transition + "---------------------------");
		System.out.println(origenCondition.toString());
		System.out.println(targetCondition.toString());

		System.out.println("----------------------------------------------");

		// These overwrite any conditions set by an earlier pass, and mismatches reads them next.
		transition.setOrigenCondition(origenCondition);
		transition.setTargetCondition(targetCondition);

	}

	/**
	 * Reports whether the transition's current conditions match where they should not. It first
	 * tests the origin condition against the text of each infix's origin individual, then, only if
	 * none matched, tests the target condition against each infix's own separating text. Any
	 * single match stops the search and returns true; an empty infix list gives false.
	 */
	protected boolean mismatches(Transition transition, SeparatorList infixes){
		boolean mismatch = false;
		Condition origenCond = transition.getOrigenCondition();
		Condition targetCond = transition.getTargetCondition();

		String L1 = origenCond.getLeft();
		String R1 = origenCond.getRight();

		String L2 = targetCond.getLeft();
		String R2 = targetCond.getRight();

		try {

			// Each condition becomes the left regex followed by a lookahead on the right regex, so
			// a match needs both parts in sequence while only the left part is consumed.
			RE exp1 = new RE(L1+"(?="+R1+")");
			RE exp2 = new RE(L2+"(?="+R2+")");

			Iterator<Separator> separatorsIt = infixes.iterator();

			while (!mismatch && separatorsIt.hasNext()){
				Separator currentSep = separatorsIt.next();
				// Infixes without an origin individual have no origin text and are skipped here,
				// though they are still checked in the target pass.
				if (currentSep.getOrigen() != null){
					String text = getResultset(currentSep.getOrigen()).getTextLocator(currentSep.getOrigen()).getText().toString();
					REMatch[] exp1Matches = exp1.getAllMatches(text);
					//Mismatch on the origen condition
					if (exp1Matches.length>0)
						mismatch = true;
				}
			}

			//If mismatch in the origen condition we stop
			if (!mismatch){
				separatorsIt = infixes.iterator();

				while (!mismatch && separatorsIt.hasNext()){
					Separator currentSep = separatorsIt.next();
					String text = currentSep.getSeparatingText().getText().toString();
					REMatch[] exp2Matches = exp2.getAllMatches(text);
					//Mismatch on the target condition
					if (exp2Matches.length>0)
						mismatch = true;
				}
			}


		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("Exception"+e);
			System.exit(1);
		}
		System.out.println("Mismatch : "+mismatch);
		return mismatch;
	}

	/**
	 * Builds a Patricia tree over the token sequences and splits it so every node carries a single
	 * token. generaliseTree and generaliseLevel read only getFirst() of each node, so without the
	 * split the other tokens of a node would be ignored.
	 */
	private PatriciaTreeBuilder getPatriciaTree(List<LinkedList<Token>> ListtokenList) throws IOException{
		PatriciaTreeBuilder result =  new PatriciaTreeBuilder(ListtokenList);

		result.SplitToOneTokenNodes();

		return result;
	}

	// Returns the parent of the created node at this level
	private Node<TokenClass> generaliseTree(Set<Node<Token>> nodeList, Node<TokenClass> parentClassNode){

		// Walks one level of the token tree and mirrors it as a TokenClass tree under
		// parentClassNode, then recurses into the children. Nodes whose classes generalise to the
		// same class are merged into one node; a node alone in its group becomes SOF, EOF or a
		// literal of its own text. Only the top call's return value is used.
		Set<Node<Token>> parents = new HashSet<Node<Token>>();
		//Generalising the set of nodes of this level
		Map<TokenClass, TokenClass> levelGeneralisation = generaliseLevel(nodeList);

		Map<TokenClass,Set<Node<Token>>> NodelevelGeneralisation = new HashMap<TokenClass, Set<Node<Token>>>();

		Map<Node<Token>, TokenClass> nodeGeneralisationMap = new HashMap<Node<Token>, TokenClass>();

		//For each node in this level, find the tokenClass to which it belongs
		for (Node<Token> currentNode : nodeList){
			// A node whose class generaliseLevel left unmapped joins no group, so neither it nor
			// its subtree gets a class node.
			TokenClass nodeGen = levelGeneralisation.get(currentNode.getFirst().getTokenClass());
			if (nodeGen != null){
				if (NodelevelGeneralisation.get(nodeGen) == null){
					Set<Node<Token>> nodesSet = new HashSet<Node<Token>>();
					nodesSet.add(currentNode);
					NodelevelGeneralisation.put(nodeGen, nodesSet);
				}else {
					NodelevelGeneralisation.get(nodeGen).add(currentNode);
				}

			}
		}

		for (TokenClass currentKey : NodelevelGeneralisation.keySet()){
			Set<Node<Token>> nodeSet = NodelevelGeneralisation.get(currentKey);
			if (nodeSet.size()>1){	//Several nodes share the generalised class: merge them
				int pos = 0;
				Node<Token> firstNode = null;
				for (Node<Token> node: nodeSet){

					// Merging the sets of children
					if (pos == 0){
						// Which node survives the merge depends on HashSet iteration order. The
						// survivor takes the shared class's regex, and every other node in the
						// group is detached from its parent and hands its children over.
						firstNode = node;
						firstNode.setRegex(currentKey.getRegex());
						pos++;
						parents.add(firstNode);
						nodeGeneralisationMap.put(firstNode, currentKey);
					} else{
						// Removing other node from the parent's children !!
						node.getParent().removeChild(node);
						// Moving the children here makes the next level generalise them together
						// with the survivor's own children.
						firstNode.addChildren(new LinkedList<Node<Token>>(node.getChildren()));
						pos ++;
					}
				}
			} else {
				// A node alone in its group keeps no shared class: SOF and EOF stay as their own
				// class, and any other token becomes a Literal class matching its literal text.
				parents.addAll(nodeSet);
				for (Node<Token> node: nodeSet){

					if (node.getFirst().getTokenClass().equals(Tokeniser.SOF) || node.getFirst().getTokenClass().equals(Tokeniser.EOF)){
						nodeGeneralisationMap.put(node, node.getFirst().getTokenClass());
					} else{
						String literalRegex = node.getFirst().getAsLiteral();
						TokenClass literal = new TokenClass("Literal", Tokeniser.ANYTHING, literalRegex);
						nodeGeneralisationMap.put(node, literal);
					}
				}
			}
		}

		//Generalising the lowerlevels
		for (Node<Token> currentNode : nodeGeneralisationMap.keySet()){
			// Searching for children at the next level
			Set<Node<Token>> children = new HashSet<Node<Token>>();
			children.addAll(currentNode.getChildren());


			// Generalising at the level of the currentNode.
			TokenClass tokenClass = nodeGeneralisationMap.get(currentNode);
			LinkedList<TokenClass> tokenClassList = new LinkedList<TokenClass>();
			tokenClassList.add(tokenClass);

			Node<TokenClass> newParent = new Node<TokenClass>(tokenClassList,parentClassNode);

			// learnConditionRecur passes a set with only the root, so at most one node reaches
			// this point at the top call; that node becomes the parent that is returned.
			if (parentClassNode == null){
				parentClassNode = newParent;
			} else {
				parentClassNode.addChild(newParent);
			}

			// Leaf nodes end the recursion. Nested calls attach their nodes to newParent, so their
			// return value is not needed.
			if (children.size()>0)
				generaliseTree(children, newParent);
		}

		return parentClassNode;
	}

	//Greedy generalisation process, primer match.
	private Map<TokenClass, TokenClass> generaliseLevel(Collection<Node<Token>> nodeList){
		// Greedy search for generalisations of this level's token classes: the result maps each
		// covered class to the class that generalises it, and classes that no combination could
		// cover stay absent.
		HashSet<TokenClass> tempClasses = new HashSet<TokenClass>();
		Set<Token> tokenSet = new HashSet<Token>();
		Iterator<Node<Token>> nodeListItr = nodeList.iterator();
		boolean genfound = false;

		Map<TokenClass, TokenClass> result = new HashMap<TokenClass, TokenClass>();

		//Adding tokens to the set
		while (nodeListItr.hasNext()){
			Node<Token> currentNode = nodeListItr.next();
			Token token = currentNode.getFirst();
			TokenClass currentTokenClass = token.getTokenClass();


			// Only the first token met for each class enters tokenSet, so combinations are built
			// over distinct classes; because the result is keyed by class, all nodes of that class
			// get the same generalisation.
			if (!tempClasses.contains(currentTokenClass)){
				tokenSet.add(token);
				tempClasses.add(currentNode.getFirst().getTokenClass());
			}
		}

		// Combinations are tried from the largest size down. With classes A, B, C, {A,B,C} is
		// tried first; if that fails and {A,B} generalises to X, both map to X and i is reset so
		// the next pass tries size 1 on {C}. The loop ends when tokenSet is empty or i reaches 0.
		int i = tokenSet.size();
		// Loop for generalise the biggest combinations of tokens
		while (i>0 && !genfound){
			GenericCombination<Token> genericCombination = new GenericCombination<Token>(tokenSet, i);
			// Iterate over the i-size combinations of tokens
			while (genericCombination.hasNext()){
				Set<Token> tokenSetToGeneralise = genericCombination.next();
				TokenClass generalisationClass = this.tokeniser.generalise(tokenSetToGeneralise);
				//We found a suitable generalisation
				if (generalisationClass != null){
					//Then removing the combination from tokenSet
					tokenSet.removeAll(tokenSetToGeneralise);
					//And store the generalisation.
					for (Token currentToken : tokenSetToGeneralise)
						result.put(currentToken.getTokenClass(), generalisationClass);
					//If we were able to generalise all the tokens, -> finish.
					if (tokenSet.size()==0)
						genfound=true;

					//Restart the loop.
					i = tokenSet.size()+1;
					// The combination iterator is left at once because tokenSet has just changed;
					// the next pass builds a fresh GenericCombination over the remaining tokens.
					break;
				}
			}
			//Reduce the size of i.
			i--;
		}

		return result;
	}


	/**
	 * Returns the tail of the list from the last WORD-class token, found scanning back from the
	 * end, to the final token, widened backwards by moretokens. For keys 1..5 with only key 3 a
	 * word, moretokens 0 gives 3..5 and 1 gives 2..5. With no WORD token the whole list is kept;
	 * lists of one token or none are returned as they are.
	 */
	private NavigableMap<Integer, Token> getLeftSeparator(TokenList tokenList, int moretokens){
		NavigableMap<Integer, Token> result;
		if (tokenList.size()>1){
			Integer startKey = null;
			Integer endKey = null;

			TokenClass wordTokenClass = null;
			endKey = tokenList.getTokensMap().lastKey();  // Last token always must be inclueded for consistency of the rule

			// WORD is looked up by name among the configured superclasses; a token counts as a
			// word when WORD appears in its class's generalisation hierarchy.
			for (TokenClass current : tokeniser.getTokeniserConfig().getSuperClasses()) {
				if (current.getClassName().equals("WORD")) {
					wordTokenClass = current;
					break;
				}
			}
			assert (wordTokenClass != null):"WORD token class not found in the tokeniser configuration";

			Iterator<Map.Entry<Integer,Token>> backtokensItr = tokenList.reverseIterator();

			while (backtokensItr.hasNext()){
				Map.Entry<Integer, Token> entry = backtokensItr.next();
				TokenClass currentTokenClass = entry.getValue().getTokenClass();

				if (endKey == null){ //First time, update endKey (only for consistent case)
					endKey = entry.getKey();
				}

				//We get the tokenClass hierarchy (from Class to superclasses)
				LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);

				if (tokenClassesHier.contains(wordTokenClass)){
					startKey = entry.getKey();
					// Extra tokens are taken further back from the same iterator, so near the
					// start of the list fewer than moretokens may be added.
					for (int i=0 ; i<moretokens && backtokensItr.hasNext() ; i++)
						startKey = backtokensItr.next().getKey();

					break;
				}

				startKey = entry.getKey();
			}

			// Both bounds are inclusive, and subMap gives a view over the list's own map.
			result = tokenList.getTokensMap().subMap(startKey, true, endKey, true);
		} else {
			result = tokenList.getTokensMap();
		}

		return result;
	}

	/**
	 * Mirror of getLeftSeparator from the front: the result runs from the first token to the first
	 * WORD-class token, widened forwards by moretokens. For keys 1..5 with only key 3 a word,
	 * moretokens 0 gives 1..3 and 2 gives 1..5; with no WORD token the whole list is kept.
	 */
	private NavigableMap<Integer, Token> getRightSeparator(TokenList tokenList, int moretokens){
		Integer startKey = null;
		Integer endKey = null;

		NavigableMap<Integer, Token> result;
		TokenClass wordTokenClass = null;
		if (tokenList.size()>1){
			endKey = tokenList.getTokensMap().lastKey();

			for (TokenClass current : tokeniser.getTokeniserConfig().getSuperClasses()) {
				if (current.getClassName().equals("WORD")) {
					wordTokenClass = current;
					break;
				}
			}
			assert (wordTokenClass != null):"WORD token class not found in the tokeniser configuration";

			Iterator<Map.Entry<Integer,Token>> tokensItr = tokenList.iterator();
			while (tokensItr.hasNext()){
				Map.Entry<Integer, Token> entry = tokensItr.next();
				TokenClass currentTokenClass = entry.getValue().getTokenClass();

				if (startKey == null){ //First time, update startKey
					startKey = entry.getKey();
				}

				//We get the tokenClass hierarchy (from Class to superclasses)
				LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);

				if (tokenClassesHier.contains(wordTokenClass)){
					endKey = entry.getKey();
					for (int i=0 ; i<moretokens && tokensItr.hasNext() ; i++)
						endKey = tokensItr.next().getKey();

					break;
				}

				endKey = entry.getKey();
			}
			result = tokenList.getTokensMap().subMap(startKey, true, endKey, true);
		} else {
			result = tokenList.getTokensMap();
		}

		return result;

	}

	/**
	 * L1 source: the origin individual's text, taken from tokenisedInd or tokenised from its
	 * result set, then cut by getLeftSeparator.
	 */
	private NavigableMap<Integer, Token> getL1(Separator infix, int moretokens) throws IOException{
		NavigableMap<Integer, Token> result;

        Individual origen = infix.getOrigen();
        if (origen != null){
            TokenList tokenList;
            if (!tokenisedInd.containsKey(origen)) {
                TextLocator origenTextLocator = this.getResultset(origen).getTextLocator(origen);
                tokenList = this.tokeniser.tokenise(origenTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(origen);
            }

            result = getLeftSeparator(tokenList, moretokens);

        } else {
            // Without an origin individual, the left part is the token map the tokeniser produces
            // for an empty text.
            result = tokeniser.tokenise("").getTokensMap();
        }

		return result;
	}

    /**
     * R1 source: the head of the infix's own tokens, cut by getRightSeparator.
     */
    private NavigableMap<Integer, Token> getR1(Separator infix, int moretokens) throws IOException{
		NavigableMap<Integer, Token> result;

		TokenList tokenList = infix.getTokenList(tokeniser);
		result = getRightSeparator(tokenList, moretokens);

		return result;
    }

    /**
     * L2 source: the tail of the infix's own tokens, cut the same way as L1.
     */
    private NavigableMap<Integer, Token> getL2(Separator infix, int moretokens) throws IOException{
        NavigableMap<Integer, Token> result;

        TokenList tokenList = infix.getTokenList(tokeniser);
        result = getLeftSeparator(tokenList, moretokens);

        return result;
    }

    /**
     * R2 source: the head of the target individual's text, with the same cache lookup and
     * empty-text fallback as getL1.
     */
    private NavigableMap<Integer, Token> getR2(Separator infix, int moretokens) throws IOException{
        NavigableMap<Integer, Token> result;

        Individual target = infix.getTarget();
        if (target != null) {
            TokenList tokenList;
            if (!tokenisedInd.containsKey(target)) {
                TextLocator targetTextLocator = this.getResultset(target).getTextLocator(target);
                tokenList = this.tokeniser.tokenise(targetTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(target);
            }

            result = getRightSeparator(tokenList, moretokens);

        } else {
            result = tokeniser.tokenise("").getTokensMap();
        }

        return result;
    }

}
