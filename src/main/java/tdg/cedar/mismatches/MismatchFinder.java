package tdg.cedar.mismatches;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import tdg.cedar.automata.Condition;
import tdg.cedar.automata.Transition;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.SeparatorList;

/**
 * Decides if there is a mismatch by using the conditions of the transition.
 * Each condition Left=Right is turned into the regular expression
 * Left(?=Right). The origen condition is matched against the text of the
 * individual each infix comes from, and the target condition against the
 * separating text of each infix. Any match means a mismatch.
 */

public class MismatchFinder extends Mismatcher {

	@Override
	public boolean mismatches(List<Resultset> resultsets, Transition transition,
					SeparatorList infixes) throws IOException, REException {
		boolean mismatch = false;
		Condition origenCond = transition.getOrigenCondition();
		Condition targetCond = transition.getTargetCondition();
		String L1 = origenCond.getLeft();
		String R1 = origenCond.getRight();
		String L2 = targetCond.getLeft();
		String R2 = targetCond.getRight();
		// The condition parts are used as raw regular expression syntax, so a metacharacter in
		// Left or Right changes the pattern. For Left "a" and Right "b" the pattern is "a(?=b)".
		RE exp1 = new  RE( L1 + "(?=" + R1 + ")" );
		RE exp2 = new  RE( L2 + "(?=" + R2 + ")" );
		Iterator<Separator> separatorsIt = infixes.iterator();
		// The loop stops at the first match; later infixes are not looked at.
		while( !mismatch && separatorsIt.hasNext() ){
			Separator separatorCurrent = separatorsIt.next();
			// An infix with no origen individual is skipped in this first pass.
			if( separatorCurrent.getOrigen() != null ){
				String text = getResultset( separatorCurrent.getOrigen(), resultsets ).
				           getTextLocator( separatorCurrent.getOrigen() ).getText().toString();
				REMatch[] exp1Matches = exp1.getAllMatches( text );
				if( exp1Matches.length > 0 )
					mismatch = true;
			}
			
		}
		// The target condition is checked only when no origen text matched, so the separating text
		// is read only in that case.
		if( !mismatch ){
			separatorsIt = infixes.iterator();
			while( !mismatch && separatorsIt.hasNext() ){
				Separator separatorCurrent = separatorsIt.next();
				String text = separatorCurrent.getSeparatingText().getText().toString();
				REMatch[] exp2Matches = exp2.getAllMatches( text );
				if( exp2Matches.length > 0 )
					mismatch = true;
			}
		}
		System.out.println("Mismatch : " + mismatch );
		return mismatch;
	}

	/**
	 * Returns the first resultset whose getTextLocator accepts the individual without throwing.
	 */
	protected Resultset getResultset(Individual indiv,
			  List<Resultset> resultsets) {
		Iterator<Resultset> resultsetsIt = resultsets.iterator();
		Resultset result = null;
		// Any exception from a resultset means "not this one"; the search moves on to the next.
		while (resultsetsIt.hasNext() && result == null) {
			try {
				result = resultsetsIt.next();
				result.getTextLocator(indiv);
			} catch (Exception e) {
				// A resultset that does not contain the individual throws.
				result = null;
			}
		}
		// With assertions disabled this returns null when no resultset holds the individual, and
		// the caller then fails on getTextLocator.
		assert result != null : "The individual:" + indiv
				+ "has no resultset";
		return result;
	}

}
