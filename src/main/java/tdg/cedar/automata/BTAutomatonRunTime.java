/*
 * Extracts ontology individuals and datatype values from text by depth-first backtracking over an
 * automaton. run resets the counter and starts runrc at the initial state. runrc takes each
 * candidate transition from the selector, matches the origin separator and then the target
 * separator, calls extract and recurses from the target separator. Reaching the final state
 * returns true up the chain, and a failed branch has its extraction removed from the resultset.
 * extract either adds a value to the individual on top of the shared stack, or creates an
 * individual, pushes it and runs that state's nested automaton. runRecur and extract0 form a
 * separate path that fills a locator-to-state map.
 */
package tdg.cedar.automata;

import com.hp.hpl.jena.ontology.DatatypeProperty;
import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.REMatchEnumeration;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import tdg.cedar.datasets.TextView;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.tokeniser.TokenList;
import tdg.learners.LearnerInformation;

/**
 * Backtracking approach for handling automata
 * 
 */
public class BTAutomatonRunTime extends AutomatonRunTime {

	/**
	 * Caps the number of extractions in one run; it is static, so every instance shares the value.
	 */
	static int MAX_MATCHES = 100;
	/**
	 * Counts extractions since run began; once it reaches MAX_MATCHES every loop in runrc stops
	 * and nested runs try nothing.
	 */
	int cont = 0;

	public BTAutomatonRunTime(NextTransitionSelector nextTransitionSelector, Automaton automaton) {		
		super( nextTransitionSelector, automaton);
	}
	

	@Override
	public Map<TextLocator, State> run(TextView textView, Resultset resultset,
			LearnerInformation learnerInformation, Stack<Individual> stack, TokenList tokenList) throws REException,
			IOException {
		
		// Resetting here gives each top-level run a fresh budget, which nested runs started by
		// extract then share.
		cont = 0;
		runrc(textView, resultset, learnerInformation, stack, tokenList,
				learnerInformation.getAutomaton().getInitialState(), 0);
		
		// Extracted data is written into resultset; the returned map is null.
		return null;
	}
	
	public boolean runrc(TextView textView, Resultset resultset,
			LearnerInformation learnerInformation, Stack<Individual> stack,
			TokenList tokenList, State currentState, int offset)
			throws REException, IOException {

		boolean result = false;// Final state has been reached true otherwise

		// The final state is recognised by a substring of its URI, not by identity with the
		// automaton's final state.
		if (currentState.getDescription().toASCIIString().contains("finalState")) {
			result = true;
		} else {
			List<Transition> transitions = nextTransitionSelector.getTransitionWithOrigen(currentState, textView, offset, tokenList, learnerInformation.getAutomaton().getTransitions());
			Iterator<Transition> itr = transitions.iterator();
			// Stops as soon as one transition leads to the final state or the extraction budget is
			// spent.
			while (itr.hasNext() && !result && cont < MAX_MATCHES) {
				Transition currentTransition = itr.next();
				String l1regex = currentTransition.getOrigenCondition().getLeft();
				String r1regex = currentTransition.getOrigenCondition().getRight();
				// The search starts at offset, so origin separators are looked for only at or
				// after the current position.
				REMatchEnumeration left1Matches = new RE(l1regex + "(?="
						+ r1regex + ")").getMatchEnumeration(textView.getText(),
						offset);
				while (left1Matches.hasMoreMatches() && !result
						&& cont < MAX_MATCHES) {// Find a match for the
												// left of the 1st
												// separator
					REMatch left1Match = left1Matches.nextMatch();
					REMatch right1Match = new RE(currentTransition.getOrigenCondition().getRight()).getMatch(
							textView.getText(), left1Match.getEndIndex());
					// Requires the right part to start exactly where the left part ended, the same
					// adjacency rule as getLRMatch but without the token check.
					if (right1Match != null
							&& right1Match.getStartIndex() == left1Match.getEndIndex()) {// Find a match for the right of the 1st separator
						
						
						String left2 = currentTransition.getTargetCondition().getLeft();
						String right2 = currentTransition.getTargetCondition().getRight();
						// The target separator is searched from the origin separator's boundary,
						// so both can share that point.
						REMatchEnumeration left2Matches = new RE(
								left2 + "(?="
										+ right2 + ")")
								.getMatchEnumeration(textView.getText(), right1Match
										.getStartIndex());
						while (left2Matches.hasMoreMatches() && !result
								&& cont < MAX_MATCHES) {
							
							REMatch left2Match = left2Matches.nextMatch();
							REMatch right2Match = new RE(currentTransition.getTargetCondition().getRight()).getMatch(
									textView.getText(), left2Match.getEndIndex());
							
							
							if (right2Match != null
									&& right2Match.getStartIndex() == left2Match
											.getEndIndex()) {								

								Statement property = null;
								Individual individual = null;
								// The initial state stands for no value, so leaving it only moves
								// the position and extracts nothing.
								boolean initState = 	currentState.getDescription()
										.toASCIIString().contains("initialState");
								if (!initState) {
									property = extract(textView,
											learnerInformation, resultset,
											currentState, currentTransition,
											offset, left1Match, right1Match, tokenList, stack);
									// Counts each extraction, and undoing it later does not give
									// the count back.
									cont++;
									// An object is taken off the stack once its nested run is
									// over, so the values that follow go to the enclosing one.
									if (property == null) {
										individual = stack.pop();
									}
								}
								
								
								
								// The next state continues from where the target separator's right
								// part begins.
								result = runrc(textView, resultset,
										learnerInformation, stack, tokenList,
										currentTransition.getTargetState(),
										right2Match.getStartIndex());
								// extract returns null only for an individual, which is removed.
								if (!result && !initState) {// undo the extraction when this branch fails
									if (property == null) {
										resultset.removeIndividual(individual);
									} else if (property != null) {
										resultset.removeDataTypeProperty(property);
									}
								}



							}

						}
					}
				}
			}
		}

		return result;

	}

	/**
	 * Extract the corresponding property/individual and put it/insert it into the corresponding position on the Stack
	 */
	private Statement extract(TextView textView,
			LearnerInformation learnerInformation, Resultset resultset,
			State currentState, Transition currentTransition, int offset,
			REMatch left1Match, REMatch right1Match, TokenList tokenList, Stack<Individual> stack) throws IOException, REException {
		
		Statement result = null;
		// A non-null entry means this state has a nested automaton of its own, so it stands for an
		// object rather than a single value.
		LearnerInformation statesLearnerInformation 
					= learnerInformation.getStatesTree().get(currentState);
		
		String l1 = currentTransition.getOrigenCondition().getLeft();
		String r1 = currentTransition.getOrigenCondition().getRight();
		String l2 = currentTransition.getTargetCondition().getLeft();
		String r2 = currentTransition.getTargetCondition().getRight();
		
		int length;
		
		boolean lastTrans = currentTransition.getTargetState().getDescription()
				.toASCIIString().contains("finalState");
		
		// The value runs to the end of the view when this transition reaches the final state and
		// either the origin condition is empty, or only its left part is set and the target
		// condition is empty.
		boolean all = lastTrans && (l1.length()==0 && r1.length()==0 ||  
				l1.length()!=0 && r1.length()==0 && l2.length()==0 && r2.length()==0);
		
		if (all){
			// For example, a view length of 200 and offset 50 give length 150.
			length = textView.getTextLocator().getLength() - offset;
		}else{
			// Otherwise the value ends where the origin separator's left part ends; for example,
			// offset 50 and left end 80 give length 30.
			length = left1Match.getEndIndex()-offset;
		}
		

		// Positions are relative to the view, so the view's own offset is added to make the
		// locator absolute.
		TextLocator resultTL = new TextLocator(offset+textView.getTextLocator().getOffset(), length, textView.getWebPage());
		if (statesLearnerInformation!=null){//Is an object ontClass
			// The state's URI string is the lookup key; a null property means the individual has
			// no parent link.
			ObjectProperty objProp = resultset.getObjectProperty(currentState.getDescription().toASCIIString());
			Resource ontClass = resultset.getOntClass(currentState.getDescription().toASCIIString());
			if (objProp==null){
				Individual currentIndividual = resultset.createIndividual(ontClass);
				resultset.setTextLocator(currentIndividual, resultTL);

				// Pushing before the nested run makes its datatype values attach to this
				// individual through stack.peek.
				stack.push(currentIndividual);

				
				// The nested run covers only the located text and starts at 0 in it. Its result is
				// ignored, and it consumes the shared budget.
				runrc(new TextView(resultTL), resultset, statesLearnerInformation, stack, tokenList, statesLearnerInformation.getAutomaton().getInitialState(), 0);
			}else{
				OntResource range = objProp.getRange();
				Individual currentIndividual = resultset.createIndividual(range);
				
				resultset.setTextLocator(currentIndividual, resultTL);
				// Links the new individual from the one on top of the stack, so the stack must not
				// be empty here.
				resultset.addObjectProperty(stack.peek(), objProp, currentIndividual);
								
				stack.push(currentIndividual);	

				runrc(new TextView(resultTL), resultset, statesLearnerInformation, stack, tokenList, statesLearnerInformation.getAutomaton().getInitialState(), 0);
			}				
				
		}else{//Is an ontClass instance property
			DatatypeProperty dtProp = resultset.getDatatypeProperty(currentState.getDescription().toASCIIString());
			// The value is the located text, attached to the individual currently on top of the
			// stack.
			Statement propStmt = resultset.addDataTypePropertyValue(stack.peek(), dtProp, resultTL.getContents());
			resultset.setTextLocator(propStmt, resultTL);
			// A non-null return tells runrc that a value was added; null means an individual was
			// pushed instead.
			result = propStmt;
		}
		
		return result;
		
	}

	

	protected boolean runRecur(Transition transition, TextView textView,
			int offset, Map<TextLocator, State> resultMap, TokenList tokenList) throws REException, IOException {

		boolean result = false;

		String l1regex = transition.getOrigenCondition().getLeft();
		String r1regex = transition.getOrigenCondition().getRight();
		String l2regex = transition.getTargetCondition().getLeft();
		String r2regex = transition.getTargetCondition().getRight();
		
		REMatch r1Match = getLRMatch(l1regex, r1regex, textView, offset, tokenList);
		if (r1Match!=null){
			// The target condition is searched from the origin condition's boundary, mirroring
			// runrc.
			REMatch r2Match = getLRMatch(l2regex, r2regex, textView, r1Match.getStartIndex(), tokenList);
			
					
			if (r2Match != null) {
				// extract0 always returns true, so this is true whenever both conditions matched.
				result = extract0(textView, r2Match, transition, resultMap, tokenList);
			}
		}
		
		return result;
	}



	public boolean extract0(TextView textView, REMatch r2Match,
			Transition transition, Map<TextLocator, State> resultMap, TokenList tokenList)
			throws REException, IOException {
		// Only the first transition the selector returns for the target state is tried.
		Iterator<Transition> transitionsIt = nextTransitionSelector.getTransitionWithOrigen(transition.getTargetState(), textView, 
				r2Match.getStartIndex(), tokenList, automaton.getTransitions()).iterator();
		if (transitionsIt.hasNext()){
			Transition currentTrans = transitionsIt.next();
			// The next transition must itself match before this span is recorded, which recurses
			// down the path.
			boolean nextMatch = runRecur(currentTrans, textView, r2Match.getStartIndex(), resultMap, tokenList);
			if (nextMatch){
				// When the next transition has an empty origin condition, its target condition
				// marks where this span ends.
				boolean empty = currentTrans.getOrigenCondition().getLeft().length()==0 && currentTrans.getOrigenCondition().getRight().length()==0;
				boolean nextL1R1 = false;
				RE l1NextTrans;
				if (!empty){
					l1NextTrans = new RE(currentTrans.getOrigenCondition().getLeft());
				}else{
					l1NextTrans = new RE(currentTrans.getTargetCondition().getLeft());
				}
				REMatchEnumeration l1NextTransMatches = l1NextTrans.getMatchEnumeration(textView.getText(), r2Match.getStartIndex());//One half of the next transition's match

				// The first adjacent left and right pair ends the search, so only one span is
				// recorded per call.
				while (l1NextTransMatches.hasMoreElements() && !nextL1R1) {
					REMatch l1t2Match = (REMatch) l1NextTransMatches.nextElement();
					RE r1NextTrans;
					if (!empty){
						r1NextTrans = new RE(currentTrans.getOrigenCondition().getRight());			
					}else{
						r1NextTrans = new RE(currentTrans.getTargetCondition().getRight());
					}
					int startExtractIndex = r2Match.getStartIndex();
					int endExtractIndex = l1t2Match.getEndIndex();

				
					REMatch r1t2Match = r1NextTrans.getMatch(textView.getText(), l1t2Match.getEndIndex());//One half of the next transitions' match
					if (r1t2Match != null && r1t2Match.getStartIndex() == l1t2Match.getEndIndex()) {
						
						int length;
						// A last transition with an empty target left part makes the span run to
						// the end of the view.
						if (currentTrans.getTargetState().equals(automaton.getFinalState()) && currentTrans.getTargetCondition().getLeft().equals("")){
							length = textView.getTextLocator().getLength() - startExtractIndex;
						}else{
							length = endExtractIndex - startExtractIndex;
						}
						TextLocator resultTextLocator = new TextLocator(textView.getTextLocator().getOffset() + startExtractIndex, length, textView.getWebPage());	
						// Keys the span by its absolute locator and maps it to this transition's
						// target state.
						resultMap.put(resultTextLocator, transition.getTargetState());
						nextL1R1 = true;
					}					
				}
			}
		}
		// Returns true whether or not a span was recorded.
		return true;
	}

}
