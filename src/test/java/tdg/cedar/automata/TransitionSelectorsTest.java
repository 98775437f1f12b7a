/*
 * Builds five transitions by hand around the state from, and a page of two list items and a
 * paragraph tokenised with the text and tag configuration. Each test checks the order in which one
 * of three transition selectors offers the transitions that apply at offset 0. Every selector is
 * expected to leave out the transition whose origin condition is not found and the one that leaves
 * another state. The three selectors differ only in how they order the remaining three.
 */
package tdg.cedar.automata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.datasets.TextView;
import tdg.cedar.datasets.WebPagePersistence;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

public class TransitionSelectorsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	State from = new State(URI.create("urn:test:from"));
	Automaton automaton = new Automaton();
	TextView textView;
	TokenList tokenList;
	// All leave the state from with an origin separator that matches at the start of the page,
	// but unmatched, whose origin is not in the page, and elsewhere, which leaves another state.
	Transition toFinal = transition(from, automaton.getFinalState(), "<li>", "", "<li>", 2);
	Transition toFar = transition(from, new State(URI.create("urn:test:far")), "<li>", "<\\/li>", "<p>", 1);
	Transition unmatched = transition(from, new State(URI.create("urn:test:none")), "<table>", "", "<li>", 9);
	Transition elsewhere = transition(new State(URI.create("urn:test:other")), from, "<li>", "", "<li>", 9);
	Transition toNear = transition(from, new State(URI.create("urn:test:near")), "<li>", "<\\/li>", "<li>", 3);
	List<Transition> transitions = Arrays.asList(toFinal, toFar, unmatched, elsewhere, toNear);

	/**
	 * Only the right part of the origin condition is set and its left is empty; cases is the count
	 * that the maximal partial selector orders by.
	 */
	static Transition transition(State origin, State target, String originRight, String targetLeft,
			String targetRight, int cases) {
		Transition result = new Transition(origin, target);
		result.setOrigenCondition(new Condition("", originRight));
		result.setTargetCondition(new Condition(targetLeft, targetRight));
		result.setNumOfCases(cases);
		return result;
	}

	/**
	 * A fresh page in the per-test folder; the TextView's text is what gets tokenised, so the
	 * token offsets refer to that text.
	 */
	@Before
	public void readPage() throws Exception {
		File page = tmp.newFile("index.html");
		Files.writeString(page.toPath(), "<li>A</li><li>B</li><p>end</p>");
		textView = new TextView(WebPagePersistence.loadWebPage(page.toURI(), page.toURI()));
		tokenList = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")))
				.tokenise(textView.getText());
	}

	@Test
	public void firstMatchKeepsTheAutomatonOrder() throws Exception {
		assertEquals(Arrays.asList(toFinal, toFar, toNear), new FMTransitionSelector().getTransitionWithOrigen(from,
				textView, 0, tokenList, transitions));
	}

	@Test
	public void maximalPartialPutsTheMostCasesFirst() throws Exception {
		// The cases 3, 2 and 1 give toNear, toFinal and toFar, the highest first.
		assertEquals(Arrays.asList(toNear, toFinal, toFar), new MPTransitionSelector().getTransitionWithOrigen(from,
				textView, 0, tokenList, transitions));
	}

	@Test
	public void nearestMatchPutsTheNearestTargetFirstAndTheFinalStateLast() throws Exception {
		// The target condition of toNear matches at the second <li>, which is nearer than the <p>
		// of toFar; toFinal comes last even though its target also starts with <li>.
		assertEquals(Arrays.asList(toNear, toFar, toFinal), new NMTransitionSelector().getTransitionWithOrigen(from,
				textView, 0, tokenList, transitions));
	}
}
