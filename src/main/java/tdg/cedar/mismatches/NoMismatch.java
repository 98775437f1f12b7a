package tdg.cedar.mismatches;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.List;

import tdg.cedar.automata.Transition;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.separators.SeparatorList;

/**
 * This class never reports a mismatch, so two individuals are always
 * considered the same.
 */
public class NoMismatch extends Mismatcher {

	
	/**
	 * Ignores all arguments, so this can stand in wherever mismatch checking must be turned off.
	 */
	@Override
	public boolean mismatches(List<Resultset> resultsets,
							Transition transition, SeparatorList infixes)
							throws IOException, REException {
		return false;
	}

}
