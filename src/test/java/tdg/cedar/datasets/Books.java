package tdg.cedar.datasets;

import com.hp.hpl.jena.ontology.Individual;
import com.hp.hpl.jena.rdf.model.Statement;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;

import tdg.cedar.resultsets.Resultset;
import tdg.cedar.resultsets.TextLocator;

/**
 * Test data: a description ontology of books and list pages of books annotated through the
 * project's own API.
 */
public class Books {

	/**
	 * Writes books.owl into the folder: the class Book with the datatype properties title and
	 * author.
	 */
	public static URI writeDescription(File folder) throws IOException {
		File file = new File(folder, "books.owl");
		String uri = file.toURI().toString();
		Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n"
				+ "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
				+ "    xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">\n"
				+ "  <owl:Ontology rdf:about=\"" + uri + "\"/>\n"
				+ "  <owl:Class rdf:about=\"" + uri + "#Book\"/>\n"
				+ "  <owl:DatatypeProperty rdf:about=\"" + uri + "#title\"><rdfs:domain rdf:resource=\"" + uri
				+ "#Book\"/></owl:DatatypeProperty>\n"
				+ "  <owl:DatatypeProperty rdf:about=\"" + uri + "#author\"><rdfs:domain rdf:resource=\"" + uri
				+ "#Book\"/></owl:DatatypeProperty>\n"
				+ "</rdf:RDF>\n");
		return file.toURI();
	}

	/**
	 * Saves the training set of the learners in root/train, three annotated pages of one to
	 * three books described by root/books.owl, and writes the pages to wrap in root/wrap: the
	 * three pages and a fourth, untrained one, listing Persuasion by Austen and Kim by Kipling.
	 */
	public static void writeTrainingSet(File root) throws IOException {
		File train = new File(root, "train");
		Dataset dataset = new Dataset(writeDescription(root));
		annotate(dataset, train, "page1", "Dune", "Herbert", "Emma", "Austen");
		annotate(dataset, train, "page2", "Ulysses", "Joyce");
		annotate(dataset, train, "page3", "Hamlet", "Shakespeare", "Walden", "Thoreau", "Beloved", "Morrison");
		DatasetPersistence.saveDataset(dataset, train.toURI());
		File wrap = new File(root, "wrap");
		writePage(wrap, "page1", "Dune", "Herbert", "Emma", "Austen");
		writePage(wrap, "page2", "Ulysses", "Joyce");
		writePage(wrap, "page3", "Hamlet", "Shakespeare", "Walden", "Thoreau", "Beloved", "Morrison");
		writePage(wrap, "untrained", "Persuasion", "Austen", "Kim", "Kipling");
	}

	/**
	 * A well-formed page listing the books, given as title and author pairs.
	 */
	public static String listPage(String... titlesAndAuthors) {
		StringBuilder page = new StringBuilder("<html><head><title>Books</title></head><body>\n<h1>Our books</h1>\n<ul>\n");
		for (int i = 0; i < titlesAndAuthors.length; i += 2) {
			page.append("<li><b>").append(titlesAndAuthors[i]).append("</b> by <i>").append(titlesAndAuthors[i + 1])
					.append("</i></li>\n");
		}
		return page.append("</ul>\n<p>Contact us</p>\n</body></html>\n").toString();
	}

	/**
	 * Writes the list page to name/index.html under the dataset folder and loads it.
	 */
	public static WebPage writePage(File datasetFolder, String name, String... titlesAndAuthors) throws IOException {
		File file = new File(datasetFolder, name + "/index.html");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), listPage(titlesAndAuthors));
		return WebPagePersistence.loadWebPage(file.toURI(), file.toURI());
	}

	/**
	 * Writes the page into the dataset and annotates each book: a Book individual located on its
	 * list item, with its title and author located in the text.
	 */
	public static Resultset annotate(Dataset dataset, File datasetFolder, String name, String... titlesAndAuthors)
			throws IOException {
		WebPage page = writePage(datasetFolder, name, titlesAndAuthors);
		Resultset resultset = dataset.createResultset(page);
		String description = dataset.getDescription().toString();
		String text = page.getText();
		int from = 0;
		for (int i = 0; i < titlesAndAuthors.length; i += 2) {
			int start = text.indexOf("<li>", from);
			from = text.indexOf("</li>", start) + "</li>".length();
			Individual book = resultset.createIndividual(resultset.getOntClass(description + "#Book"));
			resultset.setTextLocator(book, new TextLocator(start, from - start, page));
			locate(resultset, page, book, "#title", titlesAndAuthors[i], start);
			locate(resultset, page, book, "#author", titlesAndAuthors[i + 1], start);
		}
		return resultset;
	}

	static void locate(Resultset resultset, WebPage page, Individual book, String property, String value, int from)
			throws IOException {
		Statement statement = resultset.addDataTypePropertyValue(book,
				resultset.getDatatypeProperty(resultset.getDataset().getDescription() + property), value);
		resultset.setTextLocator(statement, new TextLocator(page.getText().indexOf(value, from), value.length(), page));
	}
}
