package tdg.cedar.aligners;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import tdg.cedar.patternDetectors.FivatechPatternDetector;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

public class TokensAlignerTest {

	/**
	 * One row for each text, each without the last token the tokeniser gives, copied into a list
	 * that can be changed.
	 */
	static List<List<Token>> matrix(Tokeniser tokeniser) {
		List<List<Token>> result = new ArrayList<List<Token>>();
		for (String text : new String[] { "<b>Dune</b> 1965", "<b>Emma</b>", "<b>Kim</b> by 1901" }) {
			LinkedList<Token> tokens = tokeniser.tokenise(text).getTokens();
			tokens.removeLast();
			result.add(new ArrayList<Token>(tokens));
		}
		return result;
	}

	/**
	 * Joins the regular expressions of the aligned classes in order, so a whole alignment is
	 * checked as one string.
	 */
	static String pattern(List<TokenClass> aligned) {
		StringBuilder result = new StringBuilder();
		for (TokenClass tokenClass : aligned) {
			result.append(tokenClass.getRegex());
		}
		return result.toString();
	}

	/** One list of tokens for each text, a token for each word. */
	static List<List<Token>> words(Tokeniser tokeniser, String... texts) {
		List<List<Token>> result = new ArrayList<List<Token>>();
		for (String text : texts) {
			List<Token> tokens = new ArrayList<Token>();
			for (String word : text.split(" ")) {
				// Each word is tokenised alone and only its first token is kept, so every word
				// gives exactly one token.
				tokens.add(tokeniser.tokenise(word).getTokens().getFirst());
			}
			result.add(tokens);
		}
		return result;
	}

	static List<List<String>> strings(String... texts) {
		List<List<String>> result = new ArrayList<List<String>>();
		for (String text : texts) {
			// Copied because the list from Arrays.asList cannot grow or shrink.
			result.add(new ArrayList<String>(Arrays.asList(text.split(" "))));
		}
		return result;
	}

	@Test
	public void shiftsAnElementDownToItsNearestLaterOccurrence() throws Exception {
		// The configuration path is resolved against the working directory of the test run.
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));

		// The last 2 of both lists share a row.
		assertEquals("[a-z][a-zA-Z]*1[a-z][a-zA-Z]*2b2",
				pattern(TokensAligner.Align(words(tokeniser, "a 1 b 2 2", "b a b 2"))));
		// The B of the first list shares a row with the B of the second.
		assertEquals(Arrays.asList("C", "D", "D", "D", "A", "B", "D", "A"),
				FivatechStringAligner.Align(strings("D D D B", "C A B D A", "A A")));
		// a and b share a row as words once no list holds the same token further down.
		assertEquals("1[a-z][a-zA-Z]*A2a", pattern(TokensAligner1.Align(words(tokeniser, "a 2 a", "1 b 2", "a A"))));
		// The null cells that shifting leaves count as no element in the spans.
		assertEquals(Arrays.asList("C", "A", "D", "A", "A", "D"),
				FivatechStringAligner.Align(strings("C A A D", "C D A A D")));
	}

	@Test
	public void fallsBackToTheClassWhenNoListHoldsTheSameTokenFurtherDown() throws Exception {
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));

		assertEquals("A[0-9]+", pattern(TokensAligner2.Align(words(tokeniser, "A 1", "2"))));
	}

	@Test
	public void alignsTokenListsOfDifferentLengths() throws Exception {
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));

		// Rows of one text stay literal, the others take the class of their tokens.
		String expected = "<b>[A-Z][a-zA-Z]*<\\/b>\\ by\\ [0-9]+";
		// The matrix is built anew for each aligner, so neither aligner gets lists the other has
		// used.
		assertEquals(expected, pattern(TokensAligner.Align(matrix(tokeniser))));
		assertEquals(expected, pattern(TokensAligner2.Align(matrix(tokeniser))));
	}

	@Test
	public void groupsEachRunOfOptionalTokensThatShareTheirRows() throws Exception {
		TokenClass a = new TokenClass("A", Tokeniser.ANYTHING, "A"), b = new TokenClass("B", Tokeniser.ANYTHING, "B");
		TokenClass c = new TokenClass("C", Tokeniser.ANYTHING, "C"), d = new TokenClass("D", Tokeniser.ANYTHING, "D");
		// A and B fill rows 1 and 3, and C and D fill rows 2 and 3; each pair shares its rows, so
		// each pair becomes one optional group.
		List<List<TokenClass>> matrix = Arrays.asList(Arrays.asList(a, b, null, null), Arrays.asList(null, null, c, d),
				Arrays.asList(a, b, c, d));

		assertEquals("(?:(?:AB)?(?:CD)?)", FivatechPatternDetector.getPattern(Arrays.asList(a, b, c, d), matrix));
	}
}
