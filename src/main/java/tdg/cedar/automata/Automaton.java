/*
 * Holds a graph of states and transitions with distinguished initial, final and current states.
 * Callers build it through addState and addTransition, which use the element classes' equals to
 * detect duplicates and then hand back the stored instance instead of a second copy. The runtime
 * classes read the initial state and the transition list to walk the graph. The constructor
 * creates the initial and final states but does not put them in the states list, so that list
 * holds only added states.
 */
package tdg.cedar.automata;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tdg.cedar.separators.Separator2Regex;

public class Automaton {
	
	protected State currentState;
	protected State initialState;
	protected State finalState;
	protected List<State> states = new ArrayList<State>();
	protected List<Transition> transitions = new ArrayList<Transition>();
	
	Separator2Regex transitionConditionLearner;

	
	public Automaton (){
		// The backtracking runtime recognises these two states by checking whether a description
		// contains "initialState" or "finalState", so replacements must keep those substrings.
		initialState = new State(URI.create("ie.tdg:initialState"));
		finalState = new State(URI.create("ie.tdg:finalState"));
	}
	
	public State getCurrentState() {
		return currentState;
	}
	
	public void setCurrentState(State currentState) {
		this.currentState = currentState;
	}
	
	public State getInitialState() {
		return initialState;
	}
	
	public void setInitialState(State initialState) {
		this.initialState = initialState;
	}
	
	public State getFinalState() {
		return finalState;
	}
	
	public void setFinalState(State finalState) {
		this.finalState = finalState;
	}
	
	public List<State> getStates() {
		return states;
	}
	
	public void setStates(List<State> states) {
		this.states = states;
	}
	
	public List<Transition> getTransitions() {
		return transitions;
	}
	
	public void setTransitions(List<Transition> transitions) {
		this.transitions = transitions;
	}


	@Override
	public String toString() {

		StringBuffer result= new StringBuffer("Automaton: \n");
		Iterator<Transition> transitions = this.transitions.iterator();
		while(transitions.hasNext()){
			Transition current = transitions.next();
			// Writes one origin -> target line per transition using the states' string forms; an
			// empty transition list yields only the header.
			result.append(current.getOriginState()).append(" -> ").append(current.getTargetState()).append("\n");
		}
		return result.toString();
	}
	
	/**
	 * Adds a new transition, if it already exists returns the existing one
	 * @param origin
	 * @param target
	 * @return the added or already existing transition
	 */
	public Transition addTransition (State origin, State target){
		Transition transition = new Transition(origin, target);
		Transition result;
		// contains and indexOf both rely on Transition.equals, so that method alone decides what
		// counts as a duplicate; each call is a linear scan.
		if (!this.transitions.contains(transition)){
			this.transitions.add(transition);
			result = transition;
		}else{
			// Returns the instance already stored rather than the fresh one, so anything attached
			// to the stored transition is kept for the caller.
			int index = this.transitions.indexOf(transition);
			result = this.transitions.get(index);
		}

		return result;
		
	}
	
	/**
	 * Adds a new state, if it already exists returns the existing one
	 * @param description
	 * @return the added or already existing state
	 */
	public State addState (URI description){
		State state = new State(description);
		State result;
		// Same rule as addTransition, with State.equals deciding duplicates and the stored state
		// being returned.
		if (!this.getStates().contains(state)){
			states.add(state);
			result = state;
		}else{
			int index = states.indexOf(state);
			result = states.get(index);
		}

		return result;
		
	}
	
	
}
