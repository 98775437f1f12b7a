/*
 * Holds an edge between two states, plus the origin and target conditions that the run-time
 * matches against text, and a case count that toString shows. Equality compares only the two
 * states, so two transitions between the same states but with different conditions are equal.
 */
package tdg.cedar.automata;

public class Transition {
	
	protected State originState;
	
	protected State targetState;
	
	protected Condition origenCondition;
	protected Condition targetCondition;
	/**
	 * Starts at 0 and changes only through setNumOfCases.
	 */
	protected int numOfCases = 0;
	
	public Transition(State origin, State target){
		this.originState = origin;
		this.targetState = target;
	}
	
	public String toString(){
		return 	originState + "--[" + getNumOfCases()  + "]-->" + targetState;
	}

	
	public State getOriginState(){
		return originState;
	}

	
	public State getTargetState() {
		return targetState;
	}

	public void setOrigenCondition(Condition origenCondition) {
		this.origenCondition = origenCondition;
	}

	public Condition getOrigenCondition() {
		return origenCondition;
	}

	public void setTargetCondition(Condition targetCondition) {
		this.targetCondition = targetCondition;
	}

	public Condition getTargetCondition() {
		return targetCondition;
	}

	public int getNumOfCases() {
		return numOfCases;
	}

	public void setNumOfCases(int numOfCases) {
		this.numOfCases=numOfCases;
	}
	
	
	public boolean equals(Object o){
		boolean result = false;
		if(o instanceof Transition){
			Transition t = (Transition)o;
			result= true;
			if(!t.originState.equals(this.originState)){
				result = false;
			}
			if(result && !t.targetState.equals(this.targetState)){
				result = false;
			}
		}
		return result;
	}

}
