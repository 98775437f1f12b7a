/*
 * Identifies an automaton state by its description URI. Equality and hashing use only that URI, so
 * states built separately from the same URI act as the same map key and compare equal inside
 * Transition.equals.
 */
package tdg.cedar.automata;

import java.net.URI;

public class State {
	
	private final URI description;

	public State(URI descriptionURI){
		this.description = descriptionURI;
	}
	
	public URI getDescription(){
		return description;
	}
	
	public String toString(){
		return "[" + description.toString() + "]";
	}
	
	public int hashCode(){
		return this.description.hashCode();
	}
	
	public boolean equals(Object o){
		boolean result = false;
		if(o instanceof State){
			if(((State)o).getDescription().equals(this.description))
				result = true;
		}
		return result;
	}
	
}
