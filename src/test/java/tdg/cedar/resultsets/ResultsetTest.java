/*
 * Annotates one book on a list page in a temporary folder and checks how a resultset stores text
 * and tree locators, both for individuals and for the values of their datatype properties. The
 * helper locators counts the TextLocator individuals in the resultset's ontology model, so a test
 * can see that replacing or removing a locator leaves no old one behind. getOrderedAnnotations is
 * read at single offsets to see which annotations start there, and in what order.
 */
package tdg.cedar.resultsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.datasets.Books;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.datasets.WebPage;

public class ResultsetTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	String description;
	WebPage page;
	String text;
	Resultset resultset;
	Individual book;

	@Before
	public void annotateOneBook() throws Exception {
		URI descriptionURI = Books.writeDescription(tmp.getRoot());
		description = descriptionURI.toString();
		Dataset dataset = new Dataset(descriptionURI);
		page = Books.writePage(tmp.newFolder("train"), "page1", "Dune", "Herbert");
		text = page.getText();
		resultset = dataset.createResultset(page);
		book = resultset.createIndividual(resultset.getOntClass(description + "#Book"));
	}

	int locators() {
		OntClass textLocator = resultset.getOntModel().getOntClass("file:tdg/cedar/datasets/locators.owl#TextLocator");
		return resultset.getOntModel().listIndividuals(textLocator).toList().size();
	}

	@Test
	public void replacesTheTextLocatorOfAnIndividual() throws Exception {
		resultset.setTextLocator(book, new TextLocator(text.indexOf("<li>"), 4, page));
		resultset.setTextLocator(book, new TextLocator(text.indexOf("<b>"), 11, page));

		// The second locator replaces the first rather than being added beside it.
		assertEquals("<b>Dune</b>", resultset.getTextLocator(book).getText());
		assertEquals(1, locators());
		assertEquals(Arrays.asList(URI.create(book.getURI())), resultset.getOrderedAnnotations().get(text.indexOf("<b>")));
		// The old offset keeps an entry, now empty, so get gives a list of size 0 rather than
		// null.
		assertEquals(0, resultset.getOrderedAnnotations().get(text.indexOf("<li>")).size());
	}

	@Test
	public void ordersAnIndividualBeforeTheValuesAtItsOffset() throws Exception {
		int offset = text.indexOf("Dune");
		Statement title = resultset.addDataTypePropertyValue(book, resultset.getDatatypeProperty(description + "#title"),
				"Dune");
		resultset.setTextLocator(title, new TextLocator(offset, 4, page));
		// The book's locator is set after the title's, yet at the shared offset the book is
		// expected first and the title after it.
		resultset.setTextLocator(book, new TextLocator(offset, 20, page));

		// The title is listed through the statement that reifies it, not through the statement
		// itself.
		URI reified = URI.create(title.listReifiedStatements().next().getURI());
		LinkedList<URI> annotations = resultset.getOrderedAnnotations().get(offset);
		assertEquals(Arrays.asList(URI.create(book.getURI()), reified), annotations);
		assertEquals("Dune", resultset.getDataTypeTextLocator(title).getText());
	}

	@Test
	public void removesAnIndividualWithItsLocators() throws Exception {
		int offset = text.indexOf("<li>");
		resultset.setTextLocator(book, new TextLocator(offset, 4, page));
		resultset.setTreeLocator(book, new TreeLocator("/html/body/ul/li[1]/b", page));

		// Removal must drop the individual, both of its locators and its entry at the offset.
		resultset.removeIndividual(book);

		assertEquals(0, locators());
		assertEquals(0, resultset.getOrderedAnnotations().get(offset).size());
		assertNull(resultset.getOntModel().getIndividual(book.getURI()));
		assertFalse(resultset.getAllIndividuals().hasNext());
	}

	@Test
	public void readsATreeLocatorBackThroughTheTreeOfThePage() throws Exception {
		// li[1]/i is the italic element of the first item, which holds the author Herbert.
		resultset.setTreeLocator(book, new TreeLocator("/html/body/ul/li[1]/i", page));

		TreeLocator locator = resultset.getTreeLocator(book);

		assertEquals("/html/body/ul/li[1]/i", locator.getXPath());
		assertEquals("Herbert", locator.getText());
		// The locator's page is expected to be the cached copy written to disk.
		assertEquals(new File(page.getCachedURI()), locator.getWebPage().asFile());
	}

	@Test
	public void replacesAValueAndTheTextLocatorOfAValueWithATreeLocator() throws Exception {
		int offset = text.indexOf("Dune");
		Statement title = resultset.addDataTypePropertyValue(book, resultset.getDatatypeProperty(description + "#title"),
				"Dune");
		// The reification of the tree locator, made last, is listed first.
		resultset.setTextLocator(title, new TextLocator(offset, 4, page));
		resultset.setTreeLocator(title, new TreeLocator("/html/body/ul/li[1]/b", page));
		resultset.removeTextLocator(title);
		// Once the text locator is removed nothing is listed at the title's offset, although the
		// tree locator remains.
		assertEquals(0, resultset.getOrderedAnnotations().get(offset).size());

		// setDataTypeProperty returns a new statement; afterwards the book holds only that
		// statement for title, so the old value is gone.
		Statement renamed = resultset.setDataTypeProperty(title, "Dune Messiah");
		assertEquals("Dune Messiah", renamed.getString());
		assertEquals(Arrays.asList(renamed), book.listProperties(resultset.getDatatypeProperty(description + "#title"))
				.toList());
	}

	@Test
	public void containsOnlyASpanThatEndsWithinIt() {
		// The span starts at <li> and is 20 characters long.
		TextLocator book = new TextLocator(text.indexOf("<li>"), 20, page);

		// Starting 4 characters later with length 16, the inner span ends exactly where the book
		// ends, at +20, and counts as contained; with length 20 it would end 4 characters past the
		// book.
		assertTrue(book.contains(new TextLocator(text.indexOf("<li>") + 4, 16, page)));
		assertFalse(book.contains(new TextLocator(text.indexOf("<li>") + 4, 20, page)));
		// equals(null) gives false rather than throwing.
		assertFalse(book.equals(null));
	}
}
