/*
 * Learns literal conditions for a transition from the tokens that every infix separator shares:
 * the common suffix of the origin texts, the common prefix and suffix of the infixes, and the
 * common prefix of the target texts. Each of the four token runs is wrapped in a one-element list
 * and passed to the Separator2Regex, which builds the left and right expressions of the origin and
 * target conditions. getL1 and getR2 store tokenised individual texts in a shared map, so each
 * individual's text is tokenised at most once by this learner.
 */
package tdg.cedar.lr;

import com.hp.hpl.jena.ontology.Individual;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import tdg.cedar.automata.Condition;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.learners.Learner;

public class LR extends Learner {

    /**
     * Maps an individual to its tokenised text; it is shared by the origin and target lookups, so
     * an individual that is both an origin and a target is tokenised once.
     */
    private final Map<Individual, TokenList> tokenisedInds;

    public LR(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regx, Mismatcher mismatcher) {
        super(tokeniser, dataset, sep2regx, mismatcher);
        tokenisedInds = new HashMap<Individual, TokenList>();
    }

    /**
     * Makes a single pass and does not consult the mismatcher; each of the four common runs
     * becomes one expression through the configured Separator2Regex.
     */
    @Override
    protected void learnCondition(Transition transition, SeparatorList infixes) throws IOException {

        LinkedList<Token> L1Tokens = getL1(infixes);
        LinkedList<Token> R1Tokens = getR1(infixes);
        LinkedList<Token> L2Tokens = getL2(infixes);
        LinkedList<Token> R2Tokens = getR2(infixes);

        // Each run is the only element of its list, which fits the list-of-separators signature of
        // buildLeftRegex and buildRightRegex.
        ArrayList<LinkedList<Token>> left1Tokens = new ArrayList<LinkedList<Token>>();
        left1Tokens.add(L1Tokens);
        ArrayList<LinkedList<Token>> right1Tokens = new ArrayList<LinkedList<Token>>();
        right1Tokens.add(R1Tokens);

        ArrayList<LinkedList<Token>> left2Tokens = new ArrayList<LinkedList<Token>>();
        left2Tokens.add(L2Tokens);
        ArrayList<LinkedList<Token>> right2Tokens = new ArrayList<LinkedList<Token>>();
        right2Tokens.add(R2Tokens);

        String left1 = sep2regex.buildLeftRegex(left1Tokens);
        String right1 = sep2regex.buildRightRegex(right1Tokens);

        String left2 = sep2regex.buildLeftRegex(left2Tokens);
        String right2 = sep2regex.buildRightRegex(right2Tokens);

        Condition origenCondition = new Condition(left1, right1);
        Condition targetCondition = new Condition(left2, right2);

        transition.setOrigenCondition(origenCondition);
        transition.setTargetCondition(targetCondition);
    }

    /**
     * Returns the longest run of trailing tokens shared by all origin texts, in text order, minus
     * its last token. The first separator without an origin stops the scan and leaves the result
     * empty. Example: origins tokenised as [a, b, c] and [x, b, c] share [b, c], and dropping the
     * last token gives [b].
     */
    private LinkedList<Token> getL1(SeparatorList infixes) throws IOException {
        LinkedList<Token> result = new LinkedList<Token>();
        boolean emptyInd = false;
        int greaterSize = 0;
        TokenList greatestTokenList = null;

        for (int i = 0; i < infixes.size() && !emptyInd; i++) {
            Separator currentSep = infixes.getSeparators().get(i);
            Individual origen = currentSep.getOrigen();
            if (origen != null) {
                // A cache hit skips the resultset lookup and tokenising; a miss stores the new
                // list for later calls.
                TokenList tokenisedOrigen = tokenisedInds.get(origen);
                if (tokenisedOrigen == null) {
                    TextLocator indTextLocator = getResultset(origen).getTextLocator(origen);
                    tokenisedOrigen = tokeniser.tokenise(indTextLocator.getText());
                    tokenisedInds.put(origen, tokenisedOrigen);
                }
                // The longest list becomes the reference for the suffix scan; the size check below
                // ends the scan once any shorter list runs out.
                if (tokenisedOrigen.size() > greaterSize) {
                    greaterSize = tokenisedOrigen.size();
                    greatestTokenList = tokenisedOrigen;
                }
            } else {
                emptyInd = true;
            }
        }

        boolean equals = true;
        if (!emptyInd) {
            // find tokens in common
            for (int i = 1; i < greaterSize + 1 && equals; i++) {
                Token currentToken = greatestTokenList.getTokens().get(greatestTokenList.size() - i);
                for (Separator currentSep : infixes.getSeparators()) {
                    Individual origen = currentSep.getOrigen();
                    TokenList currentTokenList = tokenisedInds.get(origen);
                    if (currentTokenList.size() < i
                            || !currentTokenList.getTokens().get(currentTokenList.size() - i).equals(currentToken)) {
                        equals = false;
                        break;
                    }
                }
                if (equals) {
                    // addFirst keeps text order while the scan moves backwards.
                    result.addFirst(currentToken);
                }
            }
        }
        // discard the last token
        if (result.size() > 0) {
            // The dropped token is the origin's final one, the one nearest the infix; it is
            // dropped whenever the run is non-empty.
            result.removeLast();
        }
        return result;
    }

    /**
     * Returns the longest prefix shared by the token lists of all infixes. The longest infix is
     * the reference, and a shorter infix ends the scan once i reaches its size.
     */
    private LinkedList<Token> getR1(SeparatorList infixes) throws IOException {
        LinkedList<Token> result = new LinkedList<Token>();
        int greaterSize = 0;
        Separator greaterSeparator = infixes.getSeparators().getFirst();

        // First, find the greater separator
        for (Separator currentSeparator : infixes.getSeparators()) {
            if (currentSeparator.getTokenList(tokeniser).size() > greaterSize) {
                greaterSeparator = currentSeparator;
                greaterSize = greaterSeparator.getTokenList(tokeniser).size();
            }
        }

        if (greaterSeparator != null) {
            boolean equals = true;

            // find tokens in common
            for (int i = 0; i < greaterSize && equals; i++) {
                Token currentToken = greaterSeparator.getTokenList(tokeniser).getTokens().get(i);
                for (int k = 0; k < infixes.getSeparators().size() && equals; k++) {
                    Separator currentSeparator = infixes.get(k);
                    if (currentSeparator.getTokenList(tokeniser).size() > i) {
                        if (!currentSeparator.getTokenList(tokeniser).getTokens().get(i).equals(currentToken)) {
                            equals = false;
                        }
                    } else {
                        equals = false;
                    }
                }
                if (equals) {
                    result.addLast(currentToken);
                }
            }
        }

        // discard the last token
        if (greaterSize != 0 && result.size() == greaterSize) {
            // The last token is dropped only when the whole longest infix is common, that is, when
            // every infix has the same tokens. Example: [<b>, x] and [<b>, y] share [<b>], which
            // is kept, while two copies of [<b>, x] share [<b>, x], which becomes [<b>].
            result.removeLast();
        }

        return result;
    }

    /**
     * Mirror of getR1 for the end of the infixes: index size - i - 1 reads each list from its end,
     * and addFirst keeps the shared suffix in text order.
     */
    private LinkedList<Token> getL2(SeparatorList infixes) throws IOException {
        LinkedList<Token> result = new LinkedList<Token>();
        int greaterSize = 0;
        Separator greaterSeparator = infixes.getSeparators().getFirst();

        // First, find the greater separator
        for (Separator currentSeparator : infixes.getSeparators()) {
            if (currentSeparator.getTokenList(tokeniser).size() > greaterSize) {
                greaterSeparator = currentSeparator;
                greaterSize = greaterSeparator.getTokenList(tokeniser).size();
            }
        }

        if (greaterSeparator != null) {
            boolean equals = true;
            // find tokens in common
            for (int i = 0; i < greaterSize && equals; i++) {
                Token currentToken = greaterSeparator.getTokenList(tokeniser).getTokens().get(greaterSize - i - 1);
                for (int k = 0; k < infixes.getSeparators().size() && equals; k++) {
                    Separator currentSeparator = infixes.get(k);
                    int currentSize = currentSeparator.getTokenList(tokeniser).size();
                    if (currentSize > i) {
                        if (!currentSeparator.getTokenList(tokeniser).getTokens().get(currentSize - i - 1).equals(currentToken)) {
                            equals = false;
                        }
                    } else {
                        equals = false;
                    }
                }
                if (equals) {
                    result.addFirst(currentToken);
                }
            }
        }

        // discard the last token
        if (result.size() > 0) {
            // The suffix's last token, the one that ends every infix, is removed whenever the run
            // is non-empty: [p, </b>] and [q, </b>] share [</b>], so an empty list is returned.
            result.removeLast();
        }
        return result;
    }

    /**
     * Returns the longest prefix shared by all target texts, cached and scanned like getL1 but
     * from the front; a separator without a target stops the scan and leaves the result empty.
     */
    private LinkedList<Token> getR2(SeparatorList infixes) throws IOException {
        LinkedList<Token> result = new LinkedList<Token>();
        boolean emptyInd = false;
        int greaterSize = 0;
        TokenList greatestTokenList = null;

        for (int i = 0; i < infixes.size() && !emptyInd; i++) {
            Separator currentSep = infixes.getSeparators().get(i);
            Individual target = currentSep.getTarget();
            if (target != null) {
                TokenList tokenisedTarget = tokenisedInds.get(target);
                if (tokenisedTarget == null) {
                    TextLocator indTextLocator = getResultset(target).getTextLocator(target);
                    tokenisedTarget = tokeniser.tokenise(indTextLocator.getText());
                    tokenisedInds.put(target, tokenisedTarget);
                }
                if (tokenisedTarget.size() > greaterSize) {
                    greaterSize = tokenisedTarget.size();
                    greatestTokenList = tokenisedTarget;
                }
            } else {
                emptyInd = true;
            }
        }

        boolean equals = true;
        if (!emptyInd) {
            // find tokens in common
            for (int i = 0; i < greaterSize && equals; i++) {
                Token currentToken = greatestTokenList.getTokens().get(i);
                for (Separator currentSep : infixes.getSeparators()) {
                    Individual target = currentSep.getTarget();
                    TokenList currentTokenList = tokenisedInds.get(target);
                    // size <= i means this target has run out of tokens, which ends the shared
                    // prefix.
                    if (currentTokenList.size() <= i || !currentTokenList.getTokens().get(i).equals(currentToken)) {
                        equals = false;
                        break;
                    }
                }
                if (equals) {
                    result.addLast(currentToken);
                }
            }
        }

        // discard the last token
        if (greaterSize != 0 && result.size() == greaterSize) {
            // As in getR1, the last token is removed only when the entire longest target text is
            // shared by every target.
            result.removeLast();
        }
        return result;
    }
}
