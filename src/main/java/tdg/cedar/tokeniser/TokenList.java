/*
 * Keeps tokens in a TreeMap keyed by start offset, so iterator walks them in text order and
 * reverseIterator walks them from the end. Adding a token at an offset already present replaces
 * the old token, and addToken returns the replaced one.
 */
package tdg.cedar.tokeniser;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class TokenList {

	
	protected TreeMap<Integer, Token> tokensMap;
	
	public TokenList() {
		tokensMap = new TreeMap<Integer, Token>();
	}

	public Token addToken(Token token) {
		Token result = tokensMap.put(token.getOffset(), token);
		return result;
	}

	public int size() {
		return tokensMap.size();
	}

	public String toString() {
		return tokensMap.toString();
	}

	public TreeMap<Integer, Token> getTokensMap() {
		return tokensMap;
	}

	public Iterator<Map.Entry<Integer, Token>> iterator() {
		return tokensMap.entrySet().iterator();
	}

	public Iterator<Map.Entry<Integer, Token>> reverseIterator() {
		return tokensMap.descendingMap().entrySet().iterator();
	}

	public Token getFirstToken() {
		return tokensMap.firstEntry().getValue();
	}

	
	/**
	 * Returns a new list holding every token after the first and leaves this list as it is. On an
	 * empty map, firstKey throws NoSuchElementException.
	 */
	private TokenList removeFirstToken() {
		TokenList result = new TokenList();
		Integer fromKey = tokensMap.firstKey();
		Integer toKey = tokensMap.lastKey();
		result.getTokensMap().putAll(tokensMap.subMap(fromKey, false, toKey, true));
		return result;
		
	}

	public LinkedList<Token> getTokens() {
		return new LinkedList<Token>(tokensMap.values());
	}

	private void removeLastToken() {
		tokensMap.remove(tokensMap.lastEntry().getKey());
		
	}


	 
}
