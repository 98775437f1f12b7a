package tdg.cedar.automata;

/**
 * The condition of one separator: a left and a right regular expression that
 * must match one after the other, the separator lying between them.
 */
public class Condition {

	/**
	 * How a condition is applied; the Fivatech and PTBased learners give UNTIL.
	 */
	public enum Behaviour {
		UNTIL
	}

	private final String left;
	private final String right;

	public Condition(String left, String right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * The behaviour is not kept: this builds the same condition as the two-argument constructor.
	 */
	public Condition(Behaviour behaviour, String left, String right) {
		this(left, right);
	}

	public String getLeft() {
		return left;
	}

	public String getRight() {
		return right;
	}

	public String toString() {
		return "L: " + left + " R: " + right;
	}

}
