/*
 * Base for strategies that walk an Automaton over a text view, paired with a
 * NextTransitionSelector that lists candidate transitions in the order to try. getLRMatch is the
 * shared matching primitive that the selectors and the backtracking runtime use to test a
 * transition's conditions. It finds a boundary where a left pattern ends and a right pattern
 * begins.
 */
package tdg.cedar.automata;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.REMatchEnumeration;

import java.io.IOException;
import java.util.Map;
import java.util.Stack;

import tdg.cedar.datasets.TextView;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.tokeniser.TokenList;
import tdg.learners.LearnerInformation;

public abstract class AutomatonRunTime {
	NextTransitionSelector nextTransitionSelector;
	Automaton automaton;

	public abstract Map<TextLocator, State> run(TextView textView, Resultset resultset,
			LearnerInformation learnerInformation, Stack<Individual> stack, TokenList tokenList) throws REException, IOException;
	public AutomatonRunTime(NextTransitionSelector nextTransitionSelector,
			Automaton automaton) {
		this.nextTransitionSelector = nextTransitionSelector;
		this.automaton = automaton;
	}
	
	
	public static REMatch getLRMatch(String lregex, String rregex, TextView textView, int startIndex, TokenList tokenList) throws REException {
		// The lookahead makes a left match count only where the right pattern could follow it.
		RE lRegex = new RE(lregex+"(?="+rregex+")");
		RE rRegex = new RE(rregex);
		REMatch lMatch;
		REMatch rMatch;
		REMatch result = null;
		boolean lrMatch = false;
		// Left matches are tried from startIndex onward, and the first one that passes the checks
		// below ends the search.
		REMatchEnumeration lMatches = lRegex.getMatchEnumeration(textView.getText(), startIndex);
		while (lMatches.hasMoreElements() && !lrMatch){
			lMatch = (REMatch)lMatches.nextElement();
			if (lMatch != null){
				rMatch = rRegex.getMatch(textView.getText(), lMatch.getEndIndex());
				// The right match must begin exactly where the left one ends, and the absolute
				// position must be a token start. For example, a view offset of 100 and a right
				// start of 12 look up key 112.
				boolean correct = rMatch!=null && rMatch.getStartIndex() == lMatch.getEndIndex()		//Una coincidencia
				 && tokenList.getTokensMap().containsKey(textView.getTextLocator().getOffset()+rMatch.getStartIndex());	//Y que exista el token/atributo correspondiente
				if (correct){
					lrMatch = true;
					result = rMatch;
				}
			}
		}
		// Returns the right match, so its start index is the boundary; null when no left match
		// qualifies.
		return result;
	}

}
