/*
 * Learns a wrapper from the books training set, which is written once into a temporary folder
 * shared by every test. It then wraps page1 with the backtracking and the non-backtracking run
 * times and compares the titles, names and authors each extracts. The helper wrapper moves the
 * transition into the final state to the end of the list, or drops it, so that the first match
 * selector meets a dead end at the last book. The nested test learns its own wrapper from pages
 * whose books also name a publisher.
 */
package tdg.cedar.automata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.datasets.Books;
import tdg.learners.LearnerInformation;
import tdg.learners.Wrappers;

public class AutomatonRunTimeTest {

	/**
	 * A class rule, so that writeTrainingSet and every test use one folder; wrapper learns anew
	 * from it on each call before changing the transition list.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeTrainingSet() throws Exception {
		Books.writeTrainingSet(tmp.getRoot());
	}

	/**
	 * The learnt wrapper with the transition from Book to Book before the one from Book to the
	 * final state, or without the latter, so that the first match selector offers Book to Book
	 * first, and at the last book too, where it leads nowhere.
	 */
	static LearnerInformation wrapper(boolean withFinalTransition) throws Exception {
		LearnerInformation result = Wrappers.learn(tmp.getRoot(), "tdg.cedar.softmealy.Softmealy",
				"tdg.cedar.patricia.ForwardPT", "tdg.cedar.mismatches.NoMismatch");
		Automaton automaton = result.getAutomaton();
		List<Transition> transitions = automaton.getTransitions();
		// Stays null if no transition leads to the final state; if several do, the last one found
		// is the one moved.
		Transition toFinal = null;
		for (Transition transition : transitions) {
			if (transition.getTargetState().equals(automaton.getFinalState())) {
				toFinal = transition;
			}
		}
		transitions.remove(toFinal);
		if (withFinalTransition) {
			transitions.add(toFinal);
		}
		return result;
	}

	@Test
	public void backtrackingTriesTheNextTransitionWhereTheOtherRunStops() throws Exception {
		LearnerInformation wrapper = wrapper(true);

		// With backtracking the run leaves the dead end after Emma and takes the transition to the
		// final state, so both titles are expected; without it the run stops there and only Dune
		// is expected.
		assertEquals(Arrays.asList("Dune", "Emma"), Wrappers.wrap(wrapper, tmp.getRoot(), "page1",
				"tdg.cedar.automata.BTAutomatonRunTime", "tdg.cedar.automata.FMTransitionSelector").get("title"));
		assertEquals(Arrays.asList("Dune"), Wrappers.wrap(wrapper, tmp.getRoot(), "page1",
				"tdg.cedar.automata.NotBTAutomatonRunTime", "tdg.cedar.automata.FMTransitionSelector").get("title"));
	}

	@Test
	public void backtrackingUndoesWhatAPathThatNeverEndsExtracted() throws Exception {
		LearnerInformation wrapper = wrapper(false);

		// With no transition into the final state no path can end, so nothing extracted along the
		// way may remain.
		assertTrue(Wrappers.wrap(wrapper, tmp.getRoot(), "page1", "tdg.cedar.automata.BTAutomatonRunTime",
				"tdg.cedar.automata.FMTransitionSelector").isEmpty());
	}

	@Test
	public void valuesAfterANestedIndividualGoToTheEnclosingOne() throws Exception {
		File root = tmp.newFolder("nested");
		Books.writeNestedTrainingSet(root);
		LearnerInformation wrapper = Wrappers.learn(root, "tdg.cedar.softmealy.Softmealy",
				"tdg.cedar.patricia.ForwardPT", "tdg.cedar.mismatches.NoMismatch");

		// Both run times, each with the nearest match selector, must put the publisher names under
		// name and the authors under author, although the authors follow the nested Publisher in
		// each item.
		for (String runTime : new String[] { "tdg.cedar.automata.BTAutomatonRunTime",
				"tdg.cedar.automata.NotBTAutomatonRunTime" }) {
			Map<String, List<String>> extracted = Wrappers.wrap(wrapper, root, "page1", runTime,
					"tdg.cedar.automata.NMTransitionSelector");
			assertEquals(runTime, Arrays.asList("Dune", "Emma"), extracted.get("title"));
			assertEquals(runTime, Arrays.asList("Chilton", "Murray"), extracted.get("name"));
			assertEquals(runTime, Arrays.asList("Austen", "Herbert"), extracted.get("author"));
		}
	}
}
