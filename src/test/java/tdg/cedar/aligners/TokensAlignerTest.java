package tdg.cedar.aligners;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;

public class TokensAlignerTest {

	static List<List<Token>> matrix(Tokeniser tokeniser) {
		List<List<Token>> result = new ArrayList<List<Token>>();
		for (String text : new String[] { "<b>Dune</b> 1965", "<b>Emma</b>", "<b>Kim</b> by 1901" }) {
			LinkedList<Token> tokens = tokeniser.tokenise(text).getTokens();
			tokens.removeLast();
			result.add(new ArrayList<Token>(tokens));
		}
		return result;
	}

	static String pattern(List<TokenClass> aligned) {
		StringBuilder result = new StringBuilder();
		for (TokenClass tokenClass : aligned) {
			result.append(tokenClass.getRegex());
		}
		return result.toString();
	}

	@Test
	public void alignsTokenListsOfDifferentLengths() throws Exception {
		Tokeniser tokeniser = new Tokeniser(new TokeniserConfig(new File("../../config/TextTagTokeniser.xml")));

		// Rows of one text stay literal, the others take the class of their tokens.
		String expected = "<b>[A-Z][a-zA-Z]*<\\/b>\\ by\\ [0-9]+";
		assertEquals(expected, pattern(TokensAligner.Align(matrix(tokeniser))));
		assertEquals(expected, pattern(TokensAligner2.Align(matrix(tokeniser))));
	}
}
