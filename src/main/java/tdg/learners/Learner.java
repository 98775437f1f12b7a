/*
 * Learns conditions for the transitions of an automaton and of every automaton nested under its
 * states. The public learnConditions handles one LearnerInformation's transitions together with
 * their infix lists, then recurses into each child in the states tree. Subclasses supply
 * learnCondition for a single transition. getResultset finds which training resultset holds a
 * given individual.
 */
package tdg.learners;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import tdg.cedar.automata.Automaton;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.Tokeniser;

public abstract class Learner {

	/**
	 * Conjunto de tokens
	 */
	protected Tokeniser tokeniser;

	/**
	 * Resultsets donde estan los ejemplos de entrenamiento
	 */
	protected List<Resultset> resultsets;

	protected Separator2Regex sep2regex;

	protected Mismatcher mismatcher;

	public Learner(Tokeniser tokeniser, Dataset dataset,
			Separator2Regex sep2regex, Mismatcher mismatcher) {
		this.tokeniser = tokeniser;
		// The list of resultsets is taken once, at construction, and getResultset searches only
		// that list.
		this.resultsets = dataset.getAllResultsets();
		this.sep2regex = sep2regex;
		this.mismatcher = mismatcher;
	}

	public void learnConditions(LearnerInformation learnerInformation)
			throws IOException, REException {
		
		Automaton automaton = learnerInformation.getAutomaton();
		
		Map<Transition, SeparatorList> infixes = learnerInformation
				.getInfixes();

		this.learnConditions(automaton, infixes);
		
		// Children are visited after this automaton's own transitions, depth first, in the order
		// the states tree yields its values.
		Iterator<LearnerInformation> learnerInfsItr = learnerInformation.getStatesTree().values().iterator();
		while (learnerInfsItr.hasNext())
		{
			this.learnConditions(learnerInfsItr.next());
		}
	}

	private void learnConditions(Automaton automaton,
			Map<Transition, SeparatorList> infixes) throws IOException,
			REException {
		for (Transition transition : automaton.getTransitions()) {
			// A transition with no recorded infixes gets null as its list, so learnCondition must
			// accept a null infixList.
			this.learnCondition(transition, infixes.get(transition));
		}
	}

	protected abstract void learnCondition(Transition transition,
			SeparatorList infixList) throws IOException, REException;

	/**
	 * Obtiene el resultset en el que se encuentra el individuo
	 * 
	 * @param indv
	 *            Individuo del que se quiere obtener el resultset
	 * @return Resultset en el que se encuentra el individuo
	 */
	protected Resultset getResultset(Individual indv) {
		Iterator<Resultset> resultsetsIt = this.resultsets.iterator();
		Resultset result = null;
		// Each resultset is probed in turn. If getTextLocator throws, the individual is taken as
		// absent from that resultset, and the loop stops at the first resultset that does not
		// throw.
		while (resultsetsIt.hasNext() && (result == null)) {
			try {
				result = resultsetsIt.next();
				result.getTextLocator(indv);
			} catch (Exception e) {
				result = null;
			}
		}
		// If no resultset matches, result is null; with assertions disabled, that null is returned
		// to the caller.
		assert result != null : "The individual:" + indv
				+ "has no resultset";
		return result;
	}

}
