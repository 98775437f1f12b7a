/*
 * Every learner test goes through Wrappers, so the only things that vary are the learner,
 * sep2regex and mismatcher classes, named as strings for the factories. Their results are compared
 * as sorted lists. Two further tests check two things. First, that a separator with no end is
 * found again by an equal one. Second, that moving the Book loop behind the mismatching transition
 * leaves its learnt left condition the same whichever mismatcher is used.
 */
package tdg.learners;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.automata.Automaton;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Books;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.DatasetPersistence;
import tdg.cedar.datasets.WebPage;
import tdg.cedar.factories.LearnerFactory;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.SeparatorList;

/**
 * Each learner, trained on three pages of books, wraps a page it was not trained on.
 */
public class LearnersTest {

	/**
	 * A class rule, so one folder and one training set serve all tests and are deleted after the
	 * last.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void writeTrainingSet() throws Exception {
		Books.writeTrainingSet(tmp.getRoot());
	}

	/**
	 * Run time and transition selector are fixed for every learner; only the learning side
	 * changes.
	 */
	static void assertWrapsTheUntrainedPage(String learnerType, String sep2regexType, String mismatcherType)
			throws Exception {
		LearnerInformation learnerInformation = Wrappers.learn(tmp.getRoot(), learnerType, sep2regexType,
				mismatcherType);

		Map<String, List<String>> extracted = Wrappers.wrap(learnerInformation, tmp.getRoot(), "untrained",
				"tdg.cedar.automata.BTAutomatonRunTime", "tdg.cedar.automata.NMTransitionSelector");

		assertEquals(Arrays.asList("Kim", "Persuasion"), extracted.get("title"));
		assertEquals(Arrays.asList("Austen", "Kipling"), extracted.get("author"));
	}

	@Test
	public void softmealy() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.softmealy.Softmealy", "tdg.cedar.patricia.InvertedPT",
				"tdg.cedar.mismatches.MismatchFinder");
	}

	@Test
	public void mismatch() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.softmealy.Mismatch", "tdg.cedar.patricia.ForwardPT",
				"tdg.cedar.mismatches.MismatchFinder");
	}

	@Test
	public void mismatchInv() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.softmealy.MismatchInv", "tdg.cedar.patricia.ForwardPT",
				"tdg.cedar.mismatches.NoMismatch");
	}

	@Test
	public void lr() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.lr.LR", "tdg.cedar.lr.LRSep2Regex", "tdg.cedar.mismatches.NoMismatch");
	}

	@Test
	public void ptBased() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.patricia.PTBased", "tdg.cedar.patricia.ForwardPT",
				"tdg.cedar.mismatches.NoMismatch");
	}

	@Test
	public void fivatech() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.fivatech.Fivatech", "tdg.cedar.patricia.ForwardPT",
				"tdg.cedar.mismatches.NoMismatch");
	}

	@Test
	public void fivatech2() throws Exception {
		assertWrapsTheUntrainedPage("tdg.cedar.fivatech.Fivatech2", "tdg.cedar.patricia.ForwardPT",
				"tdg.cedar.mismatches.NoMismatch");
	}

	@Test
	public void findsASeparatorWithoutAnEnd() throws Exception {
		URI file = new File(tmp.getRoot(), "train/page1/index.html").toURI();
		WebPage page = new WebPage(file, file);
		SeparatorList separators = new SeparatorList();
		// Two separators built alike, with null in the first two arguments and equal locators;
		// indexOf must find the stored one at 0, not answer -1.
		separators.add(new Separator(null, null, new TextLocator(0, 4, page)));

		assertEquals(0, separators.indexOf(new Separator(null, null, new TextLocator(0, 4, page))));
	}

	/**
	 * The left origin condition learnt for the transition from Book to Book, after the one from
	 * Book to the final state, which mismatches.
	 */
	static String bookToBook(String learnerType, String mismatcherType) throws Exception {
		Dataset training = DatasetPersistence.loadDataset(new File(tmp.getRoot(), "train").toURI());
		LearnerInformation learnerInformation = new LearnerInformation();
		SkeletonLearner.learn(learnerInformation, training);
		Automaton automaton = learnerInformation.getAutomaton();
		Transition bookToBook = null;
		// Keeps the last transition whose origin and target are the same state, the Book-to-Book
		// loop.
		for (Transition transition : automaton.getTransitions()) {
			if (transition.getTargetState().equals(transition.getOriginState())) {
				bookToBook = transition;
			}
		}
		// Removing and adding again places the loop after the other transitions, so its conditions
		// are learnt after the one that mismatches.
		automaton.getTransitions().remove(bookToBook);
		automaton.getTransitions().add(bookToBook);
		LearnerFactory.createLearner(learnerType, Wrappers.tokeniser(), training, "tdg.cedar.patricia.ForwardPT",
				mismatcherType).learnConditions(learnerInformation);
		// Only the left side of the loop's origin condition is compared.
		return bookToBook.getOrigenCondition().getLeft();
	}

	@Test
	public void learnsEachTransitionWithTheWindowItStartsWith() throws Exception {
		// For each learner, training with and without the mismatch finder must yield the same left
		// condition, so an earlier mismatch cannot change the window a later transition starts
		// with.
		for (String learner : new String[] { "tdg.cedar.patricia.PTBased", "tdg.cedar.fivatech.Fivatech2" }) {
			assertEquals(learner, bookToBook(learner, "tdg.cedar.mismatches.NoMismatch"),
					bookToBook(learner, "tdg.cedar.mismatches.MismatchFinder"));
		}
	}
}
