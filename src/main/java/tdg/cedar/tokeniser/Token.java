/*
 * Holds one piece of scanned text with its class and start offset. Equality compares the texts
 * with equals and the hash uses the text's String form, so class and offset play no part.
 * getAsLiteral builds a regex-escaped copy of the text once and caches it.
 */
package tdg.cedar.tokeniser;

import java.util.Arrays;
import java.util.List;

public class Token {

	private final TokenClass tokenClass;
	private final int offset;
	private final CharSequence text;
	private String asLiteral;

	public Token(TokenClass tokenClass, int offset, CharSequence text) {
		this.tokenClass = tokenClass;
		this.offset = offset;
		this.text = text;
	}

	public CharSequence getText() {
		return text;
	}

	public TokenClass getTokenClass() {
		return tokenClass;
	}

	public int getOffset() {
		return offset;
	}

	
	public String toString(){
		return text.toString();
	}

	public boolean equals(Object object) {
		// A null or a non-Token is never equal, as the aligners' lists of tokens and nulls need.
		return object instanceof Token && ((Token) object).getText().equals(this.text);
	}

	public int hashCode() {
		return text.toString().hashCode();
	}

	
	/**
	 * Puts a backslash before each listed regex metacharacter, so "a.b (c)" becomes "a\.b\ \(c\)".
	 * The result is stored in asLiteral and returned unchanged on later calls.
	 */
	public String getAsLiteral() {
		if (asLiteral == null) {
			Character[] specialChars = { '\\', '/', '?', '.', '$', '*', ' ', '(', ')', '^', '+', '|', '[', ']', '{',
					'}', '&', '%', '"', '@', '=' };

			StringBuilder result = new StringBuilder();
			List<Character> specialCharsList = Arrays.asList(specialChars);
			for (int i = 0; i < this.getText().length(); i++) {
				Character current = getText().charAt(i);
				if (specialCharsList.contains(current)) {
					result.append('\\').append(current);
				} else {
					result.append(current);
				}
			}
			asLiteral = result.toString();
		}
		return asLiteral;
	}

}
