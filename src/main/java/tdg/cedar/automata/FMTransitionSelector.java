/*
 * Chooses candidate transitions for a state by keeping, in automaton list order, those that start
 * at that state and whose origin condition matches at or after the offset. No ranking is applied,
 * so runrc tries them in the order they were added.
 */
package tdg.cedar.automata;

import gnu.regexp.REException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import tdg.cedar.datasets.TextView;
import tdg.cedar.tokeniser.TokenList;

/**
 * First Match returns the matching transitions in automaton order regardless of the number of cases covered
 *
 */
public class FMTransitionSelector extends NextTransitionSelector {	
	@Override
	public List<Transition> getTransitionWithOrigen(State state, TextView textView, int offset, TokenList tokenList, List<Transition> transitions)
			throws REException {

		List<Transition> result = new LinkedList<Transition>();
		Iterator<Transition> transIt = transitions.iterator();
		
		while(transIt.hasNext()){
			Transition current = transIt.next();
			String l1 = current.getOrigenCondition().getLeft();
			String r1 = current.getOrigenCondition().getRight();
			boolean matches = true;
			matches = matches && current.getOriginState().equals(state);
			// Short-circuit evaluation means getLRMatch runs only for transitions that leave the
			// given state.
			matches = matches && AutomatonRunTime.getLRMatch(l1, r1, textView, offset, tokenList)!=null;
			if (matches){
				result.add(current);
			}
		}
		// An empty list means runrc has no path from this state, and that branch fails.
		return result;
	}

}
