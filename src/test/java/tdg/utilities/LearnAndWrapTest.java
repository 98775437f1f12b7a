/*
 * Calls LearnAndWrap.main as a command line would and captures what it prints. It then checks that
 * the wrapper learnt from the training pages extracts the expected titles and authors from each
 * wrapped page, including the one left out of training. A second test checks that a wrong argument
 * count prints the usage message.
 */
package tdg.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tdg.cedar.datasets.Books;

public class LearnAndWrapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * System.out is restored in finally, so output returns to normal even if main throws.
	 */
	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			LearnAndWrap.main(args);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/** The values printed for one property, in alphabetical order. */
	static List<String> values(String extracted, String property) {
		// Finds the first "property=[...]"; the word boundary keeps "title" from matching inside a
		// longer name. Values are split on comma and space, then the TreeSet sorts them and drops
		// duplicates.
		Matcher values = Pattern.compile("\\b" + property + "=\\[([^\\]]*)\\]").matcher(extracted);
		assertTrue(extracted, values.find());
		return Arrays.asList(new TreeSet<String>(Arrays.asList(values.group(1).split(", "))).toArray(new String[0]));
	}

	@Test
	public void learnsAWrapperAndPrintsWhatItExtractsFromEachPage() throws Exception {
		Books.writeTrainingSet(tmp.getRoot());

		String printed = run("../../config/TextTagTokeniser.xml", new File(tmp.getRoot(), "train").getPath(),
				new File(tmp.getRoot(), "wrap").getPath(), "tdg.cedar.softmealy.Softmealy",
				"tdg.cedar.patricia.ForwardPT", "tdg.cedar.mismatches.MismatchFinder",
				"tdg.cedar.automata.BTAutomatonRunTime", "tdg.cedar.automata.NMTransitionSelector");

		Map<String, String> pages = new HashMap<String, String>();
		// Lines with a tab are page results, keyed by the text before the first tab; other lines
		// are ignored.
		for (String line : printed.split("\n")) {
			if (line.contains("\t")) {
				pages.put(line.substring(0, line.indexOf('\t')), line);
			}
		}
		// Four keys: the three training pages and the untrained one.
		assertEquals(printed, 4, pages.size());
		assertEquals(Arrays.asList("Dune", "Emma"), values(pages.get("page1"), "title"));
		assertEquals(Arrays.asList("Joyce"), values(pages.get("page2"), "author"));
		assertEquals(Arrays.asList("Beloved", "Hamlet", "Walden"), values(pages.get("page3"), "title"));
		assertEquals(Arrays.asList("Kim", "Persuasion"), values(pages.get("untrained"), "title"));
		assertEquals(Arrays.asList("Austen", "Kipling"), values(pages.get("untrained"), "author"));
	}

	@Test
	public void printsItsUsageForAnotherNumberOfArguments() throws Exception {
		assertTrue(run("../../config/TextTagTokeniser.xml").startsWith("Usage: "));
	}
}
