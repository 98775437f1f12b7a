/*
 * Base for strategies that turn the left or right token contexts of separators, one token list per
 * separator, into a regular expression string using the shared tokeniser.
 */
package tdg.cedar.separators;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;

public abstract class Separator2Regex {
	/**
	 * The tokeniser
	 */
	protected Tokeniser tokeniser;
	
	public Separator2Regex(Tokeniser tokeniser){
		this.tokeniser = tokeniser;
	}
	
	public abstract String buildLeftRegex(List <LinkedList<Token>> left1TokenLists) throws IOException;
	public abstract String buildRightRegex(List <LinkedList<Token>> right1TokenLists) throws IOException;

}
