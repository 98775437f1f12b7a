/*
 * Saves datasets of annotated book pages into temporary folders and reads them back, comparing
 * what each page's resultset holds before and after. The comparison goes through contents, which
 * keys each page by the name of its folder. A second test merges two saved datasets into a third
 * folder and checks that the pages of both are there. A third downloads one page twice into a
 * dataset folder and checks where the two copies land.
 */
package tdg.cedar.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.ontology.ObjectProperty;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.resultsets.Resultset;

public class DatasetPersistenceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** For each page folder, what getIndsContentByType gives, each list sorted. */
	static Map<String, Map<String, List<String>>> contents(Dataset dataset) throws Exception {
		Map<String, Map<String, List<String>>> result = new HashMap<String, Map<String, List<String>>>();
		// Sorting each list makes the comparison independent of the order in which
		// getIndsContentByType gives the values.
		for (WebPage page : dataset.getallWebPages()) {
			Map<String, List<String>> values = dataset.getResultset(page).getIndsContentByType();
			for (List<String> list : values.values()) {
				Collections.sort(list);
			}
			// For pages written by Books this is the name passed to it, such as page1.
			result.put(page.asFile().getParentFile().getName(), values);
		}
		return result;
	}

	@Test
	public void savesAndLoadsADatasetWithItsAnnotations() throws Exception {
		URI description = Books.writeDescription(tmp.getRoot());
		File folder = tmp.newFolder("train");
		Dataset dataset = new Dataset(description);
		Books.annotate(dataset, folder, "page1", "Dune", "Herbert", "Emma", "Austen");
		Books.annotate(dataset, folder, "page2", "Ulysses", "Joyce");

		DatasetPersistence.saveDataset(dataset, folder.toURI());
		Dataset loaded = DatasetPersistence.loadDataset(folder.toURI());

		assertEquals(description, loaded.getDescription());
		// Equal maps mean every page's values survive saving and loading, grouped under the same
		// keys.
		assertEquals(contents(dataset), contents(loaded));
		Map<String, List<String>> page1 = contents(loaded).get("page1");
		assertEquals(Arrays.asList("Dune", "Emma"), page1.get("title"));
		// The lists are sorted, so Austen comes before Herbert although the page lists Herbert
		// first.
		assertEquals(Arrays.asList("Austen", "Herbert"), page1.get("author"));
		Resultset resultset = loaded.getResultset(loaded.getWebPage("page2"));
		Iterator<Individual> books = resultset.getAllIndividualsByClass(resultset.getOntClass(description + "#Book"));
		// The book's locator spans exactly its list item, as Books.annotate set it from <li> to
		// the end of </li>.
		assertEquals("<li><b>Ulysses</b> by <i>Joyce</i></li>", resultset.getTextLocator(books.next()).getText());
		assertTrue(!books.hasNext());
		// Only publisher has Book as its domain; sequel has no domain and is not expected.
		Iterator<ObjectProperty> properties = loaded.getObjectProperties(resultset.getOntClass(description + "#Book"));
		assertEquals(description + "#publisher", properties.next().getURI());
		assertTrue(!properties.hasNext());
	}

	@Test
	public void amalgamatesDatasetsIntoOne() throws Exception {
		URI description = Books.writeDescription(tmp.getRoot());
		File first = tmp.newFolder("first");
		File second = tmp.newFolder("second");
		Dataset dataset = new Dataset(description);
		Books.annotate(dataset, first, "page1", "Dune", "Herbert");
		DatasetPersistence.saveDataset(dataset, first.toURI());
		dataset = new Dataset(description);
		Books.annotate(dataset, second, "page2", "Emma", "Austen");
		Books.annotate(dataset, second, "page3", "Ulysses", "Joyce");
		DatasetPersistence.saveDataset(dataset, second.toURI());

		File all = tmp.newFolder("all");
		// The first folder holds page1 and the second holds page2 and page3, so three pages are
		// expected in all.
		DatasetPersistence.amalgamateDatasets(Arrays.asList(first.toURI(), second.toURI()), all.toURI());

		Map<String, Map<String, List<String>>> contents = contents(DatasetPersistence.loadDataset(all.toURI()));
		assertEquals(3, contents.size());
		assertEquals(Arrays.asList("Joyce"), contents.get("page3").get("author"));
	}

	@Test
	public void downloadsAPageIntoAFolderOfItsOwn() throws Exception {
		File source = tmp.newFile("books.html");
		Files.writeString(source.toPath(), Books.listPage("Dune", "Herbert"));
		File folder = tmp.newFolder("dataset");

		// Each download is expected to go into a new folder directly inside the dataset folder, as
		// index.html, while getUri keeps the source address.
		WebPage first = WebPagePersistence.downloadWebPage(source.toURI(), folder.toURI());
		WebPage second = WebPagePersistence.downloadWebPage(source.toURI(), folder.toURI());

		assertEquals(source.toURI(), first.getUri());
		assertEquals("index.html", first.asFile().getName());
		assertEquals(folder, first.asFile().getParentFile().getParentFile());
		// A second download of the same page makes a second folder and leaves the first copy where
		// it is.
		assertNotEquals(first.asFile().getParentFile(), second.asFile().getParentFile());
		assertEquals(Books.listPage("Dune", "Herbert"), first.getText());
	}
}
