package tdg.cedar.tokeniser;

import gnu.regexp.RE;
import gnu.regexp.REException;
import gnu.regexp.REMatch;
import gnu.regexp.REMatchEnumeration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits text into tokens with one regex that ORs every configured sub-class, each in a group of
 * its own; groupClasses maps each group k to its sub-class at k-1, and to null for a group inside
 * a sub-class regex.
 */
public class Tokeniser {

	private final TokeniserConfig tokeniserConfig;
	private final LinkedList<TokenClass> tokensubClasses;
	private Map<String, String> macros;
	private final RE regularExpression;
	private final List<TokenClass> groupClasses = new ArrayList<TokenClass>();

	private Set<TokenClass> tokenClassesFilter;

	private final Map<Set<TokenClass>, List<TokenClass>> generalisationsMap;

	/**
	 * Shared sentinel classes; ANYTHING is the root that getGeneralisations stops climbing at.
	 */
	public static TokenClass ANYTHING = new TokenClass("ANYTHING", null, ".*");
	public static TokenClass EOF = new TokenClass("EOF", ANYTHING, "$");
	public static TokenClass SOF = new TokenClass("SOF", ANYTHING, "^");

	public Tokeniser(TokeniserConfig tokeniserConfig) throws REException {
		tokeniserConfig.getMacros();
		this.tokeniserConfig = tokeniserConfig;
		this.tokensubClasses = this.tokeniserConfig.getTokensubClasses();

		StringBuffer regex = new StringBuffer();
		for (int i = 0; i < tokensubClasses.size(); i++) {
			// Each class is wrapped in its own group so the matching group number identifies the
			// class; the groups of the class regex itself follow it.
			regex.append('(').append(tokensubClasses.get(i).getRegex()).append(')');
			groupClasses.add(tokensubClasses.get(i));
			for (int k = new RE(tokensubClasses.get(i).getRegex()).getNumSubs(); k > 0; k--) {
				groupClasses.add(null);
			}
			if (i != tokensubClasses.size() - 1) {
				regex.append('|');
			}
		}
		regularExpression = new RE(regex);

		this.tokenClassesFilter = new HashSet<TokenClass>();
		this.generalisationsMap = new HashMap<Set<TokenClass>, List<TokenClass>>();
		tokeniserConfig.getMacros();
		this.tokeniserConfig.getSuperClasses();
		this.tokeniserConfig.getGeneralisations();
	}

	/**
	 * Always ends with an EOF token at offset equal to the text length; gaps between matches
	 * become UNDEFINED tokens whose regex is the escaped gap text, registered in the config.
	 */
	public TokenList tokenise(CharSequence textContent) {
		TokenList result = new TokenList();

		int lastMatchIndex = 0;
		REMatchEnumeration matches = regularExpression.getMatchEnumeration(textContent);
		if (matches.hasMoreElements()) {
			while (matches.hasMoreElements()) {
				REMatch match = (REMatch) matches.nextElement();
				for (int k = 1; k <= regularExpression.getNumSubs(); k++) {
					// Skips the groups inside a class and those that did not take part or matched
					// empty, so a zero-length match yields no token.
					if (groupClasses.get(k - 1) != null && match.getStartIndex(k) != match.getEndIndex(k)) {
						// Text between the previous match end and this start had no class; e.g.
						// previous end 3, start 5 gives an UNDEFINED token for chars 3 to 4.
						if (lastMatchIndex != match.getStartIndex(k)) {
							// Add an undefined class to cover text that is not
							// tokenised
							TokenClass undefined = new TokenClass("UNDEFINED", ANYTHING, "");
							Token token = new Token(undefined, lastMatchIndex,
									textContent.subSequence(lastMatchIndex, match.getStartIndex(k)));
							undefined.setRegex(token.getAsLiteral());
							getTokeniserConfig().addTokenClass(undefined);
							System.err.println("Warning: Token:" + token.getText()
									+ " has no defined TokenClass between:" + lastMatchIndex + ":" + match.getStartIndex(k));
							result.addToken(token);
						}
						Token token = new Token(groupClasses.get(k - 1), match.getStartIndex(k),
								textContent.subSequence(match.getStartIndex(k), match.getEndIndex(k)));
						result.addToken(token);

						lastMatchIndex = match.getEndIndex(k);
					}
				}
			}
			// Covers trailing text after the last token, or the whole text when no match made one.
			if (lastMatchIndex != textContent.length()) {
				TokenClass undefined = new TokenClass("UNDEFINED", ANYTHING, "");
				Token token = new Token(undefined, lastMatchIndex,
						textContent.subSequence(lastMatchIndex, textContent.length()));
				undefined.setRegex(token.getAsLiteral());
				getTokeniserConfig().addTokenClass(undefined);
				System.err.println("Warning: Token:" + token.getText() + " has no defined TokenClass");
				result.addToken(token);
			}
		} else {
			// Illformed/unformatted text
			TokenClass undefined = new TokenClass("UNDEFINED", ANYTHING, "");
			Token token = new Token(undefined, 0, textContent);
			undefined.setRegex(token.getAsLiteral());
			getTokeniserConfig().addTokenClass(undefined);
			// Empty input still gets an UNDEFINED token at offset 0, only the warning is
			// suppressed; the EOF token at offset 0 then replaces it in the map.
			if (textContent.length() > 0) { // Don't print out eof warning if we
											// read in eof
				System.err.println("Warning: Token:" + token.getText() + " has no defined TokenClass between:" + 0
						+ ":" + textContent.length());
			}
			result.addToken(token);

		}
		Token endToken = new Token(EOF, textContent.length(), "$");
		result.addToken(endToken);
		tokeniserConfig.addTokenClass(EOF);
		tokeniserConfig.addTokenClass(ANYTHING);
		return result;
	}

	public void setTokenClassesFilter(Set<TokenClass> tokenClassesFilter) {
		this.tokenClassesFilter = tokenClassesFilter;
	}

	/**
	 * Returns the first class shared by every token's generalisation chain, minus filtered
	 * classes, or null if none; a single token returns its own class even if filtered. An empty
	 * set also returns null.
	 */
	public TokenClass generalise(Set<Token> tokenSet) {
		TokenClass result;
		if (tokenSet.size() != 1) {
			List<TokenClass> resultList = null;
			Iterator<Token> tokenSetIt = tokenSet.iterator();
			while (tokenSetIt.hasNext()) {
				Token currentToken = tokenSetIt.next();
				TokenClass tokenClass = currentToken.getTokenClass();
				if (resultList == null) {
					// Cloned so retainAll does not alter the config's stored chain; a class with
					// no entry throws NullPointerException here.
					resultList = (List<TokenClass>) tokeniserConfig.getGeneralisations().get(tokenClass).clone();
				} else {
					resultList.retainAll(tokeniserConfig.getGeneralisations().get(tokenClass));
				}
			}
			if (resultList != null) {
				resultList.removeAll(tokenClassesFilter);
			}
			if (resultList != null && resultList.size() > 0) {
				result = resultList.get(0);
			} else{
				result=null;
			}
		} else { // tokenSet ==1
			result = tokenSet.iterator().next().getTokenClass();
		}
		return result;
	}

	private List<TokenClass> getCommonParents(Set<TokenClass> tokenClasses) {
		List<List<TokenClass>> generalisationLists = new LinkedList<List<TokenClass>>();
		List<TokenClass> result = new ArrayList<TokenClass>();
		if (tokenClasses.size() != 1) {
			for (TokenClass tokenClass : tokenClasses) {
				generalisationLists.add((List<TokenClass>) tokeniserConfig.getGeneralisations().get(tokenClass).clone());
			}
			for (List<TokenClass> currentTokenList : generalisationLists) {
				if (result != null) {
					result.retainAll(currentTokenList);
				} else {
					result = currentTokenList;
				}
			}
		} else {
			result.addAll(tokenClasses);
		}
		return result;
	}

	public TokeniserConfig getTokeniserConfig() {
		return tokeniserConfig;
	}

}
