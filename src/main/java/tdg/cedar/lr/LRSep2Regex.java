/*
 * Builds expressions by concatenating the literal form of each token, in order, from the first
 * list it receives; left and right expressions are built the same way.
 */
package tdg.cedar.lr;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;

public class LRSep2Regex extends Separator2Regex {

    public LRSep2Regex(Tokeniser tokeniser) {
        super(tokeniser);
    }

    @Override
    public String buildLeftRegex(List<LinkedList<Token>> separators) throws IOException {
        StringBuilder l1SB = new StringBuilder();
        // Only the first list is read, which fits LR's passing of exactly one token run per call;
        // an empty run yields the empty string.
        LinkedList<Token> tokens = separators.get(0);
        for (Token token : tokens) {
            l1SB = l1SB.append(token.getAsLiteral());
        }
        String result = l1SB.toString();
        return result;
    }

    @Override
    public String buildRightRegex(List<LinkedList<Token>> separators) throws IOException {
        StringBuilder rSB = new StringBuilder();
        LinkedList<Token> tokens = separators.get(0);
        for (Token token : tokens) {
            rSB = rSB.append(token.getAsLiteral());
        }
        String result = rSB.toString();
        return result;
    }

}
