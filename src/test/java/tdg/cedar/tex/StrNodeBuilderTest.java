/*
 * Builds one regular expression with StrNodeBuilder from three tokenised samples and checks that
 * it accepts each sample and generalises from them: the heading may be left out and items repeat,
 * but a page with no item, or with another heading tag, is refused.
 */
package tdg.cedar.tex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.regexp.RE;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

public class StrNodeBuilderTest {

	@Test
	public void learnsOptionalAndRepeatedParts() throws Exception {
		// The configuration path is resolved against the working directory, so the test must run
		// two folders below the one holding config.
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));
		String[] samples = { "<h1>Books</h1><li>Dune</li><li>Emma</li>", "<li>Ulysses</li>",
				"<h1>Books</h1><li>Hamlet</li><li>Walden</li><li>Beloved</li>" };
		List<List<Token>> texts = new ArrayList<List<Token>>();
		for (String sample : samples) {
			texts.add(new ArrayList<Token>(tokeniser.tokenise(sample).getTokens()));
		}

		RE regex = new RE(StrNodeBuilder.buildRegex(StrNodeBuilder.BuildStrNode(texts, 10, 1), tokeniser));

		for (String sample : samples) {
			assertTrue(sample, regex.isMatch(sample));
		}
		// The heading is optional and the items repeat any number of times, but one must be there.
		assertTrue(regex.isMatch("<li>A</li><li>B</li><li>C</li><li>D</li>"));
		assertFalse(regex.isMatch("<h1>Books</h1>"));
		assertFalse(regex.isMatch("<h2>Books</h2><li>Dune</li>"));
	}
}
