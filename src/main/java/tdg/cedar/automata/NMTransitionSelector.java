package tdg.cedar.automata;

import gnu.regexp.REException;
import gnu.regexp.REMatch;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import tdg.cedar.datasets.TextView;
import tdg.cedar.tokeniser.TokenList;

/**
 * Nearest-Match: Orders transitions according to the nearest search index that they have a matching right condition.
 * (Selects every candidate transition that has matching right condition on the next transition)
 * Transitions with a target state equal to final state are put to the end of the collection
 *
 */
public class NMTransitionSelector extends NextTransitionSelector {

	/**
	 * Orders candidates by where their target separator is found, nearest first, putting
	 * transitions into the final state last.
	 */
	@Override
	public List<Transition> getTransitionWithOrigen(State state, TextView textView, int index, TokenList tokenList, List<Transition> transitions)
			throws REException {
		Iterator<Transition> transIt = transitions.iterator();
		TreeMap<Integer, Transition> map = new TreeMap<Integer, Transition>();
		// Counts transitions leaving the state; it is used to move colliding keys.
		int cont = 0;
		while(transIt.hasNext()){
			Transition current = transIt.next();
			if (current.getOriginState().equals(state)){
				cont++;
				REMatch l2r2Match = null;
				String l1regex = current.getOrigenCondition().getLeft();
				String r1regex = current.getOrigenCondition().getRight();
				String l2regex = current.getTargetCondition().getLeft();
				String r2regex = current.getTargetCondition().getRight();
				REMatch l1r1Match = AutomatonRunTime.getLRMatch(l1regex, r1regex, textView, index, tokenList);
				if (l1r1Match!=null){
					l2r2Match = AutomatonRunTime.getLRMatch(l2regex, r2regex, textView, l1r1Match.getStartIndex(), tokenList);
					if (l2r2Match!=null){
						if (map.get(l2r2Match.getStartIndex())==null){
							map.put(l2r2Match.getStartIndex(),current);
						}
						//						if there is more than one with the same start index
						else{
							// A colliding key is moved by cont, e.g. start 40 with cont 3 goes to
							// 43, and on past any key that is taken too.
							int key = l2r2Match.getStartIndex()+cont;
							while (map.containsKey(key)) {
								key++;
							}
							map.put(key,current);
						}
					}
				}
			}
		}
		
		LinkedList<Transition> result = new LinkedList<Transition>();

		LinkedList<Transition> finalTransitions = new LinkedList<Transition>();

		// TreeMap keys iterate in ascending order, so nearer matches come first within each group.
		for (Integer key : map.keySet()) {
			Transition transition = map.get(key);
			if (!transition.getTargetState().getDescription().toASCIIString().contains("finalState")){			
				result.add(transition);
			}else{
				finalTransitions.add(transition);

			}
		}
		result.addAll(finalTransitions);
		
		return result;
	}

	
}
