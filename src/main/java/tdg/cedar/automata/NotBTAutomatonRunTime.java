/*
 * Runs a learned automaton over a text view without going back to earlier choices. From each state
 * only the first transition offered by the selector is tried, and only its first alignment with
 * the text is kept. Each condition is a pair of left and right regular expressions that must match
 * one right after the other. When a transition fires from a non-initial state, extract turns the
 * span into a datatype value on the individual at the top of the shared stack, or into a new
 * individual whose nested automaton is run over that span. runRecur and extract0 form a separate
 * path that records spans into a map keyed by text locator.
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

public class NotBTAutomatonRunTime extends AutomatonRunTime{
	
	/**
	 * Upper bound on extractions per call to run. Every loop in runrc checks it, so once cont
	 * reaches it no further transition is tried and the recursion unwinds.
	 */
	static int MAX_MATCHES=100; 
	/**
	 * Extractions made so far in the current run. All nested runrc calls share it, including those
	 * started from extract on sub-spans, so the cap covers the whole run.
	 */
	int cont = 0;
	
	public NotBTAutomatonRunTime(NextTransitionSelector nextTransitionSelector, Automaton automaton) {
		super(nextTransitionSelector, automaton);
	}	
	
	/**
	 * Starts from the initial state of the learner's automaton at offset 0 and writes results
	 * through resultset and the stack. The returned map is always null.
	 */
	public Map<TextLocator, State> run(TextView textView, Resultset resultset, LearnerInformation learnerInformation, Stack<Individual> stack, TokenList tokenList) throws REException, IOException {
		// Resetting here makes the cap apply per run rather than per instance.
		cont=0;
		runrc(textView, resultset, learnerInformation, stack, tokenList, learnerInformation.getAutomaton().getInitialState(), 0);
		return null;
	}

	/**
	 * Returns true once a path from currentState reaches a state whose description URI contains
	 * finalState. For the first transition, it tries each origin left match that is directly
	 * followed by the origin right regex. It then tries each target left match, searched from the
	 * origin right match's start, that is directly followed by the target right regex. The first
	 * such pair fires the transition. If the recursive call then fails, match is already true, so
	 * no other alignment or transition is tried.
	 */
	public boolean runrc(TextView textView, Resultset resultset, LearnerInformation learnerInformation, Stack<Individual> stack, TokenList tokenList, State currentState, int offset) throws REException, IOException {
		boolean result = false;
		boolean match = false;
		// Final states are recognised by a substring of the state URI, not by comparison with the
		// automaton's final state.
		if(currentState.getDescription().toASCIIString().contains("finalState")) {
			result = true;
		} else {		
			List<Transition> transitions = nextTransitionSelector.getTransitionWithOrigen(currentState, textView, offset, tokenList, 
																								learnerInformation.getAutomaton().getTransitions());
			Iterator<Transition> itr = transitions.iterator();
			// This is an if, not a loop, so only the first transition offered is tried. An empty
			// list makes this call return false.
			if(itr.hasNext() && !result && cont < MAX_MATCHES) {
				Transition currentTransition = itr.next();
						
				/* Si el es separador */
				String left1 = currentTransition.getOrigenCondition().getLeft();				
				String right1 = currentTransition.getOrigenCondition().getRight();				
				// The lookahead keeps only left matches that end where a right match can begin.
				// The search runs over the full text starting at offset.
				REMatchEnumeration left1Matches = new RE(left1 + "(?=" + right1 + ")").getMatchEnumeration(textView.getText(), offset);
				while(left1Matches.hasMoreMatches() && !match && !result && cont < MAX_MATCHES) {
					REMatch left1Match = left1Matches.nextMatch();
				    // getMatch returns the first match at or after the given index, which can lie
				    // further on. The check below therefore requires the right match to start
				    // exactly where the left one ends.
				    REMatch right1Match = new RE(currentTransition.getOrigenCondition().getRight()).getMatch(textView.getText(), left1Match.getEndIndex());
				    
				    if(right1Match != null && right1Match.getStartIndex() == left1Match.getEndIndex()) {
				    	/* Si el siguiente es separador */
				    	String left2 = currentTransition.getTargetCondition().getLeft();
				    	String right2 = currentTransition.getTargetCondition().getRight();
				    	// The target search starts where the origin right match starts, so the
				    	// target's left part reads over the origin's right context. For example,
				    	// if the origin left ends at 10, both the origin right match and the
				    	// target left search start at 10.
				    	REMatchEnumeration left2Matches = new RE(left2 + "(?=" + right2 + ")").getMatchEnumeration(textView.getText(), right1Match.getStartIndex());
				    	while(left2Matches.hasMoreMatches() && !match && !result && cont < MAX_MATCHES) {
				    		REMatch left2Match = left2Matches.nextMatch();
							REMatch right2Match = new RE(currentTransition.getTargetCondition().getRight()).getMatch(textView.getText(), left2Match.getEndIndex());
							if(right2Match != null && right2Match.getStartIndex() == left2Match.getEndIndex()) {
								// Setting match ends both loops after this first alignment,
								// whatever the recursive call returns.
								match = true;
								
								// The initial state yields no extraction; it only positions the
								// run at the first span.
								if(!currentState.getDescription().toASCIIString().contains("initialState")){
									// The extracted span runs from offset to the end of
									// left1Match, which is the text consumed while in
									// currentState.
									extract(textView, learnerInformation, resultset, currentState, currentTransition, offset, left1Match, right1Match, tokenList, stack);
									cont++;
								}
								// Continues at the start of right2Match, leaving the target's
								// right context unconsumed for the next transition's origin
								// condition.
								result = runrc(textView, resultset, learnerInformation, stack, tokenList, currentTransition.getTargetState(), right2Match.getStartIndex());
							}
				    	}
					}
				}
			}
		}
		return result;
	}

	
	/**
	 * Records what currentState's span holds. It returns the datatype statement it added, or null
	 * when it created an individual instead. A state with an entry in the states tree yields a new
	 * individual, linked to the stack top through an object property when the state names one, and
	 * its nested automaton is run over the span. Any other state yields a datatype value on the
	 * individual at the stack top.
	 */
	private Statement extract(final TextView textView, final LearnerInformation learnerInformation, final Resultset resultset, final State currentState, final Transition currentTransition, final int offset, REMatch left1Match, REMatch right1Match, final TokenList tokenList, final Stack<Individual> stack) throws IOException, REException {
		Statement result = null;
		
		LearnerInformation statesLearnerInformation = learnerInformation.getStatesTree().get(currentState);
		
		String l1 = currentTransition.getOrigenCondition().getLeft();
		String r1 = currentTransition.getOrigenCondition().getRight();
		String l2 = currentTransition.getTargetCondition().getLeft();
		String r2 = currentTransition.getTargetCondition().getRight();

		boolean lastTrans = currentTransition.getTargetState().getDescription().toASCIIString().contains("finalState");
		// && binds tighter than ||. So all is true on the last transition when both origin regexes
		// are empty, or when only the origin left regex is non-empty. In that case the span runs
		// to the end of the view.
		boolean all = lastTrans && 
			(l1.length() == 0 && r1.length() == 0 || l1.length() != 0 && r1.length() == 0 && l2.length() == 0 && r2.length() == 0);   
		
		int length;
		if(all) {
			// Example: a view of length 200 and an offset of 150 give length 50, which is the rest
			// of the view.
			length = textView.getTextLocator().getLength() - offset;
		} else {
			// Example: offset 40 and a left1Match ending at 55 give length 15.
			length = left1Match.getEndIndex() - offset;
		}
		// offset is relative to this view's text, so the view locator's own offset is added to it.
		TextLocator resultTL = new TextLocator(offset + textView.getTextLocator().getOffset(), length, textView.getWebPage());
		
		if(statesLearnerInformation != null) {
			// Both lookups use the state's description URI as a string, so states are tied to
			// ontology terms by URI.
			ObjectProperty objProp = resultset.getObjectProperty(currentState.getDescription().toASCIIString());
			Resource ontClass = resultset.getOntClass(currentState.getDescription().toASCIIString());
			if(objProp == null) {
				Individual currentIndividual = resultset.createIndividual(ontClass);
				resultset.setTextLocator(currentIndividual, resultTL);
				// Pushed before the nested run, so values found inside resultTL attach to this
				// individual, and popped after it, so the values that follow go to the enclosing
				// one.
				stack.push(currentIndividual);
				// The nested view covers only resultTL, so offsets inside it restart at 0. cont is
				// not reset here, so nested extractions count toward the same cap.
				runrc(new TextView(resultTL), resultset, statesLearnerInformation, stack, tokenList, statesLearnerInformation.getAutomaton().getInitialState(), 0);
				stack.pop();
			} else {
				OntResource range = objProp.getRange();
				Individual currentIndividual = resultset.createIndividual(range);
				resultset.setTextLocator(currentIndividual, resultTL);
				// Links the enclosing individual at the stack top to the new one. Stack.peek
				// throws EmptyStackException when nothing has been pushed.
				resultset.addObjectProperty(stack.peek(), objProp, currentIndividual);
				stack.push(currentIndividual);
				runrc(new TextView(resultTL), resultset, statesLearnerInformation, stack, tokenList, statesLearnerInformation.getAutomaton().getInitialState(), 0);
				stack.pop();
			}
		} else {
			DatatypeProperty dtProp = resultset.getDatatypeProperty(currentState.getDescription().toASCIIString());
			// The value is the text covered by resultTL, attached to the individual currently at
			// the top of the stack.
			Statement propStmt = resultset.addDataTypePropertyValue(stack.peek(), dtProp, resultTL.getContents());
			resultset.setTextLocator(propStmt, resultTL);
			result = propStmt;
		}
		
		return result;
	}

	/**
	 * Looks up the origin condition from offset with getLRMatch, then the target condition from
	 * the start of that match. Returns false when either lookup gives null; otherwise it returns
	 * what extract0 returns.
	 */
	protected boolean runRecur(Transition transition,TextView textView, int offset,Map<TextLocator,State> resultMap, TokenList tokenList) throws REException, IOException{
		boolean result = false;
		
		String l1regex = transition.getOrigenCondition().getLeft();
		String r1regex = transition.getOrigenCondition().getRight();
		String l2regex = transition.getTargetCondition().getLeft();
		String r2regex = transition.getTargetCondition().getRight();
		
		REMatch r1Match =  getLRMatch(l1regex, r1regex, textView, offset, tokenList);
		if(r1Match != null){
			REMatch r2Match = getLRMatch(l2regex, r2regex, textView,r1Match.getStartIndex(), tokenList);
			if(r2Match != null){
				result = extract0(textView, r2Match, transition, resultMap, tokenList);
			}					
		}
		return result;
	}
	
	
	/**
	 * Takes the first transition out of transition's target state, searched from r2Match's start,
	 * and recurses through runRecur. When that recursion succeeds, the span from r2Match's start
	 * to the end of the next left match is stored in resultMap under transition's target state.
	 * Always returns true, even when nothing was stored. Transitions come from this instance's
	 * automaton, not from a learner's.
	 */
	public boolean extract0(TextView textView, REMatch r2Match, Transition transition,  Map<TextLocator,State> resultMap, TokenList tokenList)  throws REException, IOException{
//		Get next transitions
		Iterator<Transition> transitionsIt = nextTransitionSelector.getTransitionWithOrigen(transition.getTargetState(), textView,
			 r2Match.getStartIndex(), tokenList, super.automaton.getTransitions()).iterator(); 		
		
//		Only the first transition is tried
		if(transitionsIt.hasNext()) {
			Transition currentTrans = transitionsIt.next();
			boolean nextMatch = runRecur(currentTrans,textView,  r2Match.getStartIndex(), resultMap, tokenList);
//			Recursive call
			if(nextMatch ){
				// When the next transition's origin condition is empty on both sides, its target
				// condition bounds the span instead.
				boolean empty = (currentTrans.getOrigenCondition().getLeft().length() == 0) &&
					(currentTrans.getOrigenCondition().getRight().length() == 0);
				REMatch r1T2Match = null, l1t2Match = null;

				RE l1NextTrans, r1NextTrans;
				boolean nextL1R1 = false;
				if(! empty)
					l1NextTrans = new RE(currentTrans.getOrigenCondition().getLeft());
				else
					l1NextTrans = new RE(currentTrans.getTargetCondition().getLeft());
				
				REMatchEnumeration l1NextTransMatches =
							l1NextTrans.getMatchEnumeration(textView.getText(), r2Match.getStartIndex());
				while (l1NextTransMatches.hasMoreElements() && ! nextL1R1){
					//
					//try all possible matches for L1 until one is
					//directly followed by a match for R1.
					//
					l1t2Match = (REMatch) l1NextTransMatches.nextElement();
					
					if(! empty)
						r1NextTrans = new RE(currentTrans.getOrigenCondition().getRight());
					else
						r1NextTrans = new RE(currentTrans.getTargetCondition().getRight());

					int startExtractIndex = r2Match.getStartIndex();
					int endExtractIndex = l1t2Match.getEndIndex();
					r1T2Match = r1NextTrans.getMatch(textView.getText(), l1t2Match.getEndIndex());
					
					if(r1T2Match != null && r1T2Match.getStartIndex() == l1t2Match.getEndIndex()){
//						Last transition to the final state ?
						int length;
						// On a transition into the final state whose target left regex is empty,
						// the span runs to the end of the view. For example, view length 300 and
						// start 120 give length 180. States compare by URI.
						if(currentTrans.getTargetState().equals(automaton.getFinalState()) && currentTrans.getTargetCondition().getLeft().equals(""))
							length = textView.getTextLocator().getLength() - startExtractIndex;
						else
							length = endExtractIndex - startExtractIndex ;
						TextLocator  resultTextLocator = new TextLocator(textView.getTextLocator().getOffset() + startExtractIndex, length
								, textView.getWebPage());
						// Each recorded span maps to the state it was read in.
						resultMap.put(resultTextLocator, transition.getTargetState());
						//nextL1R1 is a flag that indicates a match for 
						//l2,r2;l1 and r1
						nextL1R1 = true;
					}
				}	
			}
		}
		return true;
	}

}
