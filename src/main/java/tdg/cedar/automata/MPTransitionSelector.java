package tdg.cedar.automata;

import gnu.regexp.REException;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import tdg.cedar.datasets.TextView;
import tdg.cedar.tokeniser.TokenList;

/**
 * Maximal-Partial: Among those which have a matching origen condition, orders the transitions from the highest number of defined cases
 *
 */
public class MPTransitionSelector extends NextTransitionSelector {

	/**
	 * Orders matching transitions by number of cases, highest first.
	 */
	@Override
	public List<Transition> getTransitionWithOrigen(State state, TextView textView, int offset, TokenList tokenList, List<Transition> transitions)
			throws REException {
		Iterator<Transition> transIt = transitions.iterator();
		TreeMap<Integer, Transition> map = new TreeMap<Integer, Transition>();

		while(transIt.hasNext()){
			Transition current = transIt.next();
			if (current.getOriginState().equals(state)){
				String l1 = current.getOrigenCondition().getLeft();
				String r1 = current.getOrigenCondition().getRight();
				boolean matches = true;
				matches = matches && AutomatonRunTime.getLRMatch(l1, r1, textView, offset, tokenList)!=null;
				
				if (matches){		
					// The map is keyed by number of cases, so only one transition per count
					// survives; on a tie the later one replaces the earlier and a warning is
					// printed.
					if (map.get(current.getNumOfCases())==null){
						map.put(current.getNumOfCases(),current);
					}
//					if there is more than one with the same number of cases the last one is kept
					else{
						System.err.println("Warninig: Ambiguidad en la selección de la siguiente transicion:"+current);
						map.put(current.getNumOfCases(),current);

					}
				}
			}
		}
		List<Transition> result = new LinkedList<Transition>(map.descendingMap().values());
		return result;
	}

	
	
	
}
