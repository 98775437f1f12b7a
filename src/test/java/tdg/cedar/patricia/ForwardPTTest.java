/*
 * Tokenises three bold separators and checks, through a regex anchored at both ends, which texts
 * are accepted by the right regex that ForwardPT builds from them.
 */
package tdg.cedar.patricia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gnu.regexp.RE;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

public class ForwardPTTest {

	@Test
	public void generalisesTheLargestSubsetOfSiblingsThatShareAClass() throws Exception {
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));
		List<LinkedList<Token>> separators = new ArrayList<LinkedList<Token>>();
		// ulysses starts with a lower-case letter, so the generalised word must accept both cases,
		// as the walden match confirms.
		for (String separator : new String[] { "<b>Dune</b>", "<b>ulysses</b>", "<b>1965</b>" }) {
			separators.add(tokeniser.tokenise(separator).getTokens());
		}

		// The shared tags stay literal; the two words become WORD, the lone number a literal.
		RE regex = new RE("^" + new ForwardPT(tokeniser).buildRightRegex(separators) + "$");

		assertTrue(regex.isMatch("<b>Hamlet</b>"));
		assertTrue(regex.isMatch("<b>walden</b>"));
		assertTrue(regex.isMatch("<b>1965</b>"));
		// 7 is neither a word nor the literal 1965, so it must not match.
		assertFalse(regex.isMatch("<b>7</b>"));
		assertFalse(regex.isMatch("<i>Hamlet</i>"));
		// The anchors require the whole text to match, so a missing closing tag makes the match
		// fail.
		assertFalse(regex.isMatch("<b>Hamlet"));
	}
}
