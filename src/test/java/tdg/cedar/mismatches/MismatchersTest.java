/*
 * Builds a one-book page and a single separator covering the seven characters after the book's
 * list item. It then asks MismatchFinder and NoMismatch whether hand-made transitions from a book
 * state to an end state mismatch on that separator.
 */
package tdg.cedar.mismatches;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.ontology.Individual;

import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.automata.Condition;
import tdg.cedar.automata.State;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Books;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.resultsets.Resultset;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.SeparatorList;

public class MismatchersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	List<Resultset> resultsets;
	SeparatorList infixes = new SeparatorList();

	@Before
	public void separateTheBookFromTheEndOfTheList() throws Exception {
		Dataset dataset = new Dataset(Books.writeDescription(tmp.getRoot()));
		Resultset resultset = Books.annotate(dataset, tmp.newFolder("train"), "page1", "Dune", "Herbert");
		resultsets = dataset.getAllResultsets();
		Individual book = resultset.getAllIndividualsByClass(
				resultset.getOntClass(dataset.getDescription() + "#Book")).next();
		TextLocator bookLocator = resultset.getTextLocator(book);
		// The book is "<li><b>Dune</b> by <i>Herbert</i></li>"; the separator after it, "\n</ul>\n".
		infixes.add(new Separator(book, null, new TextLocator(bookLocator.getOffset() + bookLocator.getLength(), 7,
				bookLocator.getWebPage())));
	}

	/**
	 * Each condition takes a left and a right regex; closing tags are written with an escaped
	 * slash.
	 */
	static Transition transition(String left1, String right1, String left2, String right2) {
		Transition result = new Transition(new State(URI.create("urn:test:book")), new State(URI.create("urn:test:end")));
		result.setOrigenCondition(new Condition(left1, right1));
		result.setTargetCondition(new Condition(left2, right2));
		return result;
	}

	@Test
	public void aMismatchIsAConditionThatMatchesInsideTheTextItSeparates() throws Exception {
		Mismatcher finder = new MismatchFinder();

		// The origin condition matches only across the end of the book, and the target condition
		// only where the separator ends and <p> begins, so neither lies inside the text it
		// separates.
		assertFalse(finder.mismatches(resultsets, transition("<\\/li>", "\n", "<\\/ul>\n", "<p>"), infixes));
		// The origin condition matches inside the book, the target one inside the separator.
		assertTrue(finder.mismatches(resultsets, transition("<b>", "Dune", "<\\/ul>\n", "<p>"), infixes));
		// Here only the target condition lies inside: its newline and </ul> both fall within the
		// separator.
		assertTrue(finder.mismatches(resultsets, transition("<\\/li>", "\n", "\n", "<\\/ul>"), infixes));
		// NoMismatch reports none, even for conditions that match inside both the book and the
		// separator.
		assertFalse(new NoMismatch().mismatches(resultsets, transition("<b>", "Dune", "\n", "<\\/ul>"), infixes));
	}
}
