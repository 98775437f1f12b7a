/*
 * Writes three list pages of books into a site folder and runs LearnExtractionRules.main on them
 * with its output captured. It then reads the rules.regex left in that folder. The regex must
 * match each stripped page and a longer, reordered list, but not a list whose titles use another
 * tag.
 */
package tdg.utilities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.regexp.RE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.experiments.HtmlFileFilter;
import tdg.cedar.utilities.UTF8FileUtil;

public class LearnExtractionRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Takes titles and authors in pairs; an odd count throws ArrayIndexOutOfBoundsException at the
	 * last i + 1.
	 */
	static String listPage(String... booksAndAuthors) {
		StringBuilder page = new StringBuilder("<html><head><title>Books</title></head><body>\n<ul>");
		for (int i = 0; i < booksAndAuthors.length; i += 2) {
			page.append("<li><b>").append(booksAndAuthors[i]).append("</b> by ").append(booksAndAuthors[i + 1])
					.append("</li>");
		}
		return page.append("</ul>\n</body></html>\n").toString();
	}

	@Test
	public void learnsOneRegexThatMatchesEveryPageOfTheSite() throws Exception {
		File site = tmp.newFolder("books");
		Files.writeString(new File(site, "page-0001.html").toPath(), listPage("Dune", "Frank Herbert", "Emma", "Jane Austen"));
		Files.writeString(new File(site, "page-0002.html").toPath(), listPage("Ulysses", "James Joyce"));
		Files.writeString(new File(site, "page-0003.html").toPath(), listPage("Hamlet", "William Shakespeare", "Walden",
				"Henry Thoreau", "Beloved", "Toni Morrison"));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LearnExtractionRules.main(new String[] { "../../config/TextTagTokeniser.xml", site.getPath(), "1", "17" });
		} finally {
			System.setOut(out);
		}

		// Output begins with the site folder's name and a tab.
		assertTrue(printed.toString(), printed.toString().startsWith("books\t"));
		RE rules = new RE(UTF8FileUtil.readFile(new File(site, "rules.regex").toURI()));
		// Pages are compared as readStrippedHTML returns them, not as written.
		for (File page : site.listFiles(new HtmlFileFilter())) {
			assertTrue(page.getName(), rules.isMatch(UTF8FileUtil.readStrippedHTML(page.toURI())));
		}
		// Stripping turns each line break into "\r\n".
		assertTrue(rules.isMatch(listPage("Emma", "Jane Austen", "Dune", "Frank Herbert", "Kim",
				"Rudyard Kipling", "Hamlet", "William Shakespeare").replace("\n", "\r\n")));
		// Swapping the bold tags for italic ones must make the match fail, so the regex keeps
		// those tags literally.
		assertFalse(rules.isMatch(listPage("Emma", "Jane Austen").replace("<b>", "<i>").replace("\n", "\r\n")));
	}
}
