/*
 * Runs the tokeniser with the tag-and-text configuration and with small inline ones, checking the
 * class each token gets, the EOF token that ends every list asserted here, and how a set of tokens
 * generalises to a shared class or to null.
 */
package tdg.cedar.tokeniser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class TokeniserTest {

	@Test
	public void tokenisesWithTheShippedClassesAndGeneralises() throws Exception {
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));
		// The CRLF pair after the comma is expected as a single NEWLINE token, not two.
		String text = "<b>Dune</b> by Frank,\r\n1965";
		List<Token> tokens = tokeniser.tokenise(text).getTokens();

		List<String> classes = new ArrayList<String>();
		for (Token token : tokens) {
			classes.add(token.getTokenClass().getClassName());
		}
		assertEquals(Arrays.asList("OPENTAG", "CAPITALISED", "CLOSETAG", "SPACE", "LOWERCASE", "SPACE",
				"CAPITALISED", "SYMBOL", "NEWLINE", "INTEGER", "EOF"), classes);
		// The EOF token's offset equals the text length, 27 here, one past the last character.
		assertEquals(text.length(), tokens.get(tokens.size() - 1).getOffset());

		Token dune = tokens.get(1), by = tokens.get(4), frank = tokens.get(6), year = tokens.get(9);
		// A capitalised and a lowercase word meet in WORD, two capitalised words stay CAPITALISED,
		// and a word with a number share no class, so generalise gives null.
		assertEquals("WORD", tokeniser.generalise(new HashSet<Token>(Arrays.asList(dune, by))).getClassName());
		assertEquals("CAPITALISED", tokeniser.generalise(new HashSet<Token>(Arrays.asList(dune, frank))).getClassName());
		assertNull(tokeniser.generalise(new HashSet<Token>(Arrays.asList(dune, year))));
	}

	static List<String> classes(Tokeniser tokeniser, String text) {
		List<String> result = new ArrayList<String>();
		for (Token token : tokeniser.tokenise(text).getTokens()) {
			result.add(token.getTokenClass().getClassName());
		}
		return result;
	}

	@Test
	public void tokenisesWithClassesThatHaveGroupsOfTheirOwnOrThatMatchNothing() throws Exception {
		// BOLD has a capture group of its own, the optional slash, yet each tag still yields one
		// BOLD token; the XML escapes stand for angle brackets.
		TokeniserConfig config = new TokeniserConfig("<tokeniser><generalisation name=\"TAG\">"
				+ "<class name=\"BOLD\">&lt;(/)?b&gt;</class></generalisation><generalisation name=\"WORD\">"
				+ "<class name=\"LOWERCASE\">[a-z]+</class></generalisation></tokeniser>");
		assertEquals(Arrays.asList("TAG", "WORD"), Arrays.asList(config.getSuperClasses().get(0).getClassName(),
				config.getSuperClasses().get(1).getClassName()));
		assertEquals(Arrays.asList("BOLD", "LOWERCASE", "BOLD", "EOF"), classes(new Tokeniser(config), "<b>dune</b>"));

		// With no classes at all, the whole word becomes one UNDEFINED token before EOF.
		Tokeniser none = new Tokeniser(new TokeniserConfig("<tokeniser/>"));
		assertEquals(Arrays.asList("UNDEFINED", "EOF"), classes(none, "dune"));
	}
}
