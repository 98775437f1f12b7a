package tdg.cedar.automata;

import gnu.regexp.REException;

import java.util.List;

import tdg.cedar.datasets.TextView;
import tdg.cedar.tokeniser.TokenList;

/**
 * Strategy deciding which transitions from a state are tried, and in what order; the backtracking
 * runtime tries them in list order.
 */
public abstract class NextTransitionSelector {
	
	/**
	 * Choses the candidate transitions to apply from the transitions with a defined 
	 * origen state. 
	 * @param state
	 * @param textView, the current text view
	 * @param index, the current search index
	 * @param tokenList
	 * @param transitions, the transitions to choose from
	 * @return the chosen transitions, in the order they should be tried
	 * @throws REException
	 */
	public abstract List<Transition>  getTransitionWithOrigen(State state, TextView textView, int index, TokenList tokenList, List<Transition> transitions	) throws REException;

}
