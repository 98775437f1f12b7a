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
	 * author, and the object property publisher to a Publisher, with the datatype property name;
	 * isbn and sequel have no domain.
	 */
	public static URI writeDescription(File folder) throws IOException {
		File file = new File(folder, "books.owl");
		// Every class and property is this file URI followed by # and its name, so callers look
		// them up as the description plus "#Book" and the like.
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
				+ "  <owl:Class rdf:about=\"" + uri + "#Publisher\"/>\n"
				+ "  <owl:ObjectProperty rdf:about=\"" + uri + "#publisher\"><rdfs:domain rdf:resource=\"" + uri
				+ "#Book\"/><rdfs:range rdf:resource=\"" + uri + "#Publisher\"/></owl:ObjectProperty>\n"
				+ "  <owl:DatatypeProperty rdf:about=\"" + uri + "#name\"><rdfs:domain rdf:resource=\"" + uri
				+ "#Publisher\"/></owl:DatatypeProperty>\n"
				+ "  <owl:DatatypeProperty rdf:about=\"" + uri + "#isbn\"/>\n"
				+ "  <owl:ObjectProperty rdf:about=\"" + uri + "#sequel\"/>\n"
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
		// The description lies in root, beside train and wrap, not inside either.
		Dataset dataset = new Dataset(writeDescription(root));
		annotate(dataset, train, "page1", "Dune", "Herbert", "Emma", "Austen");
		annotate(dataset, train, "page2", "Ulysses", "Joyce");
		annotate(dataset, train, "page3", "Hamlet", "Shakespeare", "Walden", "Thoreau", "Beloved", "Morrison");
		DatasetPersistence.saveDataset(dataset, train.toURI());
		File wrap = new File(root, "wrap");
		writePage(wrap, "page1", "Dune", "Herbert", "Emma", "Austen");
		writePage(wrap, "page2", "Ulysses", "Joyce");
		writePage(wrap, "page3", "Hamlet", "Shakespeare", "Walden", "Thoreau", "Beloved", "Morrison");
		// untrained is written only for wrapping and is in no resultset.
		writePage(wrap, "untrained", "Persuasion", "Austen", "Kim", "Kipling");
	}

	/**
	 * A well-formed page listing the books, given as title and author pairs.
	 */
	public static String listPage(String... titlesAndAuthors) {
		StringBuilder page = new StringBuilder("<html><head><title>Books</title></head><body>\n<h1>Our books</h1>\n<ul>\n");
		// Names come in title and author pairs; an odd count makes the last title read past the
		// array and throw.
		for (int i = 0; i < titlesAndAuthors.length; i += 2) {
			page.append("<li><b>").append(titlesAndAuthors[i]).append("</b> by <i>").append(titlesAndAuthors[i + 1])
					.append("</i></li>\n");
		}
		// The list closes with a newline, </ul> and a newline, the seven characters
		// MismatchersTest takes as the separator after the last book.
		return page.append("</ul>\n<p>Contact us</p>\n</body></html>\n").toString();
	}

	/**
	 * Writes the list page to name/index.html under the dataset folder and loads it.
	 */
	public static WebPage writePage(File datasetFolder, String name, String... titlesAndAuthors) throws IOException {
		// Each page gets a folder of its own named after it; the tests key pages by that folder
		// name.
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
			// from moves past each </li>, so every book is found in the next item even when titles
			// repeat.
			int start = text.indexOf("<li>", from);
			// The book locator runs from <li> to the end of </li>; for Dune by Herbert that is 38
			// characters.
			from = text.indexOf("</li>", start) + "</li>".length();
			Individual book = resultset.createIndividual(resultset.getOntClass(description + "#Book"));
			resultset.setTextLocator(book, new TextLocator(start, from - start, page));
			// Values are searched from the start of their own item.
			locate(resultset, page, book, "#title", titlesAndAuthors[i], start);
			locate(resultset, page, book, "#author", titlesAndAuthors[i + 1], start);
		}
		return resultset;
	}

	/**
	 * Locates the first occurrence of the value at or after from; a value that is not found gets
	 * offset -1.
	 */
	static void locate(Resultset resultset, WebPage page, Individual book, String property, String value, int from)
			throws IOException {
		// The statement must exist before its locator, because the locator is set on the
		// statement.
		Statement statement = resultset.addDataTypePropertyValue(book,
				resultset.getDatatypeProperty(resultset.getDataset().getDescription() + property), value);
		resultset.setTextLocator(statement, new TextLocator(page.getText().indexOf(value, from), value.length(), page));
	}

	/**
	 * Saves in root/train two pages of books annotated with their publishers, between title and
	 * author: each a Publisher individual, linked by publisher from its book and located on its
	 * u element, with its name. The same pages are written to root/wrap.
	 */
	public static void writeNestedTrainingSet(File root) throws IOException {
		Dataset dataset = new Dataset(writeDescription(root));
		annotateNested(dataset, root, "page1", "Dune", "Chilton", "Herbert", "Emma", "Murray", "Austen");
		annotateNested(dataset, root, "page2", "Kim", "Macmillan", "Kipling", "Walden", "Ticknor", "Thoreau", "Ulysses",
				"Shakespeare", "Joyce");
		DatasetPersistence.saveDataset(dataset, new File(root, "train").toURI());
	}

	static void annotateNested(Dataset dataset, File root, String name, String... books) throws IOException {
		StringBuilder text = new StringBuilder("<html><body>\n<ul>\n");
		// Names come in triples of title, publisher name and author.
		for (int i = 0; i < books.length; i += 3) {
			text.append("<li><b>").append(books[i]).append("</b> from <u>").append(books[i + 1]).append("</u> by <i>")
					.append(books[i + 2]).append("</i></li>\n");
		}
		text.append("</ul>\n</body></html>\n");
		WebPage page = null;
		// train comes last, so page ends up as the copy in the training folder.
		for (String folder : new String[] { "wrap", "train" }) {
			File file = new File(root, folder + "/" + name + "/index.html");
			file.getParentFile().mkdirs();
			Files.writeString(file.toPath(), text);
			page = WebPagePersistence.loadWebPage(file.toURI(), file.toURI());
		}
		Resultset resultset = dataset.createResultset(page);
		String description = dataset.getDescription().toString();
		// Offsets here are taken in the written text, while locate searches page.getText(); the
		// two must stay the same string.
		int from = 0;
		for (int i = 0; i < books.length; i += 3) {
			int start = text.indexOf("<li>", from);
			from = text.indexOf("</li>", start) + "</li>".length();
			Individual book = resultset.createIndividual(resultset.getOntClass(description + "#Book"));
			resultset.setTextLocator(book, new TextLocator(start, from - start, page));
			locate(resultset, page, book, "#title", books[i], start);
			Individual publisher = resultset.createIndividual(resultset.getOntClass(description + "#Publisher"));
			int u = text.indexOf("<u>", start);
			// The publisher locator covers its u element with both tags; for Chilton that is 14
			// characters.
			resultset.setTextLocator(publisher, new TextLocator(u, text.indexOf("</u>", u) + "</u>".length() - u, page));
			resultset.addObjectProperty(book, resultset.getObjectProperty(description + "#publisher"), publisher);
			locate(resultset, page, publisher, "#name", books[i + 1], u);
			// The author is searched from the u element, since it follows the publisher in each
			// item.
			locate(resultset, page, book, "#author", books[i + 2], u);
		}
	}
}
