package tdg.cedar.softmealy;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.REException;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;

import tdg.cedar.automata.Condition;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.learners.Learner;

/**
 * This learner builds conditions from the tokens around each separator:
 * the tokens of each half separator up to the first token of the token class
 * WORD. While the mismatcher reports mismatches, the conditions are learnt
 * again taking some more tokens, at most MAXMISMATCH times.
 */
public class Softmealy extends Learner {
    private final Map<Individual, TokenList> tokenisedInd;
    private final int MAXMISMATCH = 3;

    /**
     * Public constructor. Given a tokeniser, dataset, separator to regex
     * and a mismatcher, creates a Softmealy learner.
     * Restricts the token classes of the tokeniser to ANYTHING and the
     * super classes of its configuration.
     * @param tokeniser
     * @param dataset
     * @param sep2regx
     * @param mismatcher
     */
    public Softmealy(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regx,
            Mismatcher mismatcher) {
        super(tokeniser, dataset, sep2regx, mismatcher);
        Set<TokenClass> filter = new HashSet<TokenClass>();
        filter.add(Tokeniser.ANYTHING);
        filter.addAll(tokeniser.getTokeniserConfig().getSuperClasses());
        this.tokeniser.setTokenClassesFilter(filter);
        this.tokenisedInd = new HashMap<Individual, TokenList>();
    }

    /**
     * Aims to learn the condition for each separator, given a transition.
     * @param transition Where the conditions will be stored.
     * @param infixes contains the pairs of start and end separator.
     * @throws IOException
     * @throws REException
     */
    @Override
    protected void learnCondition(Transition transition,
            SeparatorList infixes) throws IOException, REException {

        learnConditionRecur(transition, infixes, 0);
        // The first learning pass already ran with no extra tokens, so retries start at one extra
        // token and stop after MAXMISMATCH passes even if mismatches remain.
        int numMismatches = 1;
        // The mismatcher is asked again after each pass; each retry overwrites the conditions
        // stored on the transition by the previous pass.
        while (numMismatches <= MAXMISMATCH && mismatcher.mismatches(resultsets, transition, infixes)) {
            learnConditionRecur(transition, infixes, numMismatches);
            numMismatches++;
        }
    }

    /**
     * Finds the conditions for each starting separator for the given transition.
     * Each half separator is extended by moretokens tokens beyond the first
     * WORD token, so that a new try can fix the mismatches of the previous one.
     *
     * @param transition Where the conditions will be stored.
     * @param infixes contains the pairs of start-end separator.
     * @param moretokens number of extra tokens to take to avoid mismatches.
     * @throws IOException
     */
    private void learnConditionRecur(Transition transition,
            SeparatorList infixes, int moretokens) throws IOException {

        List<LinkedList<Token>> left1TokenLists = new LinkedList<LinkedList<Token>>();
        List<LinkedList<Token>> right1TokenLists = new LinkedList<LinkedList<Token>>();
        List<LinkedList<Token>> left2TokenLists = new LinkedList<LinkedList<Token>>();
        List<LinkedList<Token>> right2TokenLists = new LinkedList<LinkedList<Token>>();

        // The number of cases grows by the number of infixes on the first pass only, not on the
        // retries.
        int previousNumOfCases = transition.getNumOfCases();
        if (moretokens == 0)
            transition.setNumOfCases(previousNumOfCases + infixes.size());
        // for each *separator*
        for (Separator infix : infixes.getSeparators()) {
            // l1: start separator.
            NavigableMap<Integer, Token> l1 = getL1(infix, moretokens);
            // The map values come in key order, so each list keeps the token order of the text.
            LinkedList<Token> left1TokenList = new LinkedList<Token>(l1.values());
            left1TokenLists.add(left1TokenList);
            // r1: start separator.
            NavigableMap<Integer, Token> r1 = getR1(infix, moretokens);
            LinkedList<Token> right1TokenList = new LinkedList<Token>(r1.values());
            right1TokenLists.add(right1TokenList);
            // l2: end separator.
            NavigableMap<Integer, Token> l2 = getL2(infix, moretokens);
            LinkedList<Token> left2TokenList = new LinkedList<Token>(l2.values());
            left2TokenLists.add(left2TokenList);
            // r2: end separator.
            NavigableMap<Integer, Token> r2 = getR2(infix, moretokens);
            LinkedList<Token> right2TokenList = new LinkedList<Token>(r2.values());
            right2TokenLists.add(right2TokenList);
        }

        // All separators of the list feed one regex per side, so the conditions must cover every
        // infix at once.
        String left1 = sep2regex.buildLeftRegex(left1TokenLists);
        String right1 = sep2regex.buildRightRegex(right1TokenLists);
        String left2 = sep2regex.buildLeftRegex(left2TokenLists);
        String right2 = sep2regex.buildRightRegex(right2TokenLists);
        Condition origenCondition = new Condition(left1, right1);
        Condition targetCondition = new Condition(left2, right2);
        transition.setOrigenCondition(origenCondition);
        transition.setTargetCondition(targetCondition);
    }

    /**
     * Given a list of tokens, the left half separator is obtained: all tokens
     * from the end of the list backwards until the first token of the token
     * class WORD, or the whole list if it has at most one token.
     * See {@link #getRightSeparator(TokenList, int)}. Then takes some more tokens
     * backwards in order to fix mismatches.
     * @param tokenList the list of tokens.
     * @param moretokens looks for more tokens backwards in order to fix mismatches.
     * @return a navigable map containing the tokens of the half separator
     * using the indexes in the TokenList as keys.
     */
    private NavigableMap<Integer, Token> getLeftSeparator(TokenList tokenList, int moretokens) {
        NavigableMap<Integer, Token> result;

        // With zero or one token there is nothing to trim, so the whole map is used as the half
        // separator.
        if (tokenList.size() > 1) {
            Integer endKey = null;
            Integer startKey = null;
            TokenClass wordTokenClass = null;
            // If no WORD token is found, the loop keeps moving startKey back, so the whole list is
            // taken.
            endKey = tokenList.getTokensMap().lastKey();

            // Get the WORD token class.
            for (TokenClass current : this.tokeniser.getTokeniserConfig().getSuperClasses()) {
                if (current.getClassName().equals("WORD")) {
                    wordTokenClass = current;
                    break;
                }
            }
            // The assert only runs with assertions enabled; otherwise a missing WORD class leaves
            // the search null and contains(null) finds no WORD token.
            assert wordTokenClass != null : "WORD token class not found in the tokeniser configuration";

            Iterator<Map.Entry<Integer, Token>> backtokensItr = tokenList.reverseIterator();
            while (backtokensItr.hasNext()) {
                // Right to left
                Map.Entry<Integer, Token> entry = backtokensItr.next();
                TokenClass currentTokenClass = entry.getValue().getTokenClass();
                // endKey is already set to the last key above, so this branch does not change it.
                if (endKey == null) {
                    endKey = entry.getKey();
                }
                // get the hierarchy of the token classes for target token
                LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);
                // A token counts as WORD when WORD appears anywhere in its generalisation
                // hierarchy, not only as its own class.
                if (tokenClassesHier.contains(wordTokenClass)) {
                    startKey = entry.getKey();
                    // Choose more tokens backwards in order to fix mismatches.
                    for (int i = 0; i < moretokens && backtokensItr.hasNext(); i++) {
                        startKey = backtokensItr.next().getKey();
                    }
                    break;
                } else {
                    startKey = entry.getKey();
                }
            }
            // Both ends are inclusive; for tokens at keys 0..5 with a WORD at 3 and moretokens 1,
            // the result covers keys 2..5.
            result = tokenList.getTokensMap().subMap(startKey, true, endKey, true);
        } else {
            result = tokenList.getTokensMap();
        }

        return result;
    }

    /**
     * Given a list of tokens, the right part contains all tokens until
     * first token of the token class WORD, or the whole list if it has at most
     * one token.
     * @param tokenList
     * @param moretokens number of tokens to take forwards in order to fix mismatches.
     * @return
     */
    private NavigableMap<Integer, Token> getRightSeparator(TokenList tokenList, int moretokens) {
        NavigableMap<Integer, Token> result;

        Integer endKey = null;
        Integer startKey = null;
        TokenClass wordTokenClass = null;
        if (tokenList.size() > 1) {
            // This start value is replaced by the last key reached in the loop below.
            endKey = tokenList.getTokensMap().lastKey();
            // Get the WORD token class.
            for (TokenClass current : this.tokeniser.getTokeniserConfig().getSuperClasses()) {
                if (current.getClassName().equals("WORD")) {
                    wordTokenClass = current;
                    break;
                }
            }
            assert wordTokenClass != null : "WORD token class not found in the tokeniser configuration";

            Iterator<Map.Entry<Integer, Token>> tokensItr = tokenList.iterator();
            while (tokensItr.hasNext()) {
                // Left to right
                Map.Entry<Integer, Token> entry = tokensItr.next();
                TokenClass currentTokenClass = entry.getValue().getTokenClass();
                // startKey is the first key of the list, so the right half separator always starts
                // at the first token.
                if (startKey == null) {
                    startKey = entry.getKey();
                }
                // get the hierarchy of the token classes for target token
                LinkedList<TokenClass> tokenClassesHier = tokeniser.getTokeniserConfig().getGeneralisations().get(currentTokenClass);
                if (tokenClassesHier.contains(wordTokenClass)) {
                    endKey = entry.getKey();
                    // Choose more tokens forwards in order to fix mismatches.
                    for (int i = 0; i < moretokens && tokensItr.hasNext(); i++) {
                        endKey = tokensItr.next().getKey();
                    }
                    break;
                } else {
                    endKey = entry.getKey();
                }
            }
            // The subMap is a view of the token map, not a copy.
            result = tokenList.getTokensMap().subMap(startKey, true, endKey, true);
        } else {
            result = tokenList.getTokensMap();
        }

        return result;
    }

    /**
     * Get the left separator for the given infix.
     * @param infix where to obtain the left separator.
     * @param moretokens number of tokens to take backwards in order to fix mismatches.
     * @return a list of tokens to create a condition with.
     * @throws IOException
     */
    private NavigableMap<Integer, Token> getL1(Separator infix, int moretokens) throws IOException {
        NavigableMap<Integer, Token> result;

        // The origen contains all origen tokens.
        Individual origen = infix.getOrigen();
        // A separator with no origen yields the tokens of an empty text, so the left condition
        // matches from nothing.
        if (origen != null) {
            TokenList tokenList;
            // tokenisedInd is only read here, never filled, so the origen text is tokenised again
            // on every call.
            if (!this.tokenisedInd.containsKey(origen)) {
                TextLocator origenTextLocator =
                        this.getResultset(origen).getTextLocator(origen);
                // Tokenise the origen
                tokenList = this.tokeniser.tokenise(origenTextLocator.getText());
            } else {
                tokenList = this.tokenisedInd.get(origen);
            }
            // get the left separator from the origen tokens.
            result = getLeftSeparator(tokenList, moretokens);
        } else {
            // An empty text ("nothing").
            result =  this.tokeniser.tokenise("").getTokensMap();
        }

        return result;
    }

    /**
     * Get the right separator for the given infix.
     * @param infix where to obtain the right separator.
     * @param moretokens number of tokens to take forwards in order to fix mismatches.
     * @return a list of tokens to create a condition with.
     * @throws IOException
     */
    private NavigableMap<Integer, Token> getR1(Separator infix, int moretokens) throws IOException {
        // Tokenise the infix.
        TokenList tokenList = infix.getTokenList(this.tokeniser);
        // get the right separator from the infix tokens.
        NavigableMap<Integer, Token> result = getRightSeparator(tokenList, moretokens);

        return result;
    }

    /**
     * Get the left separator for the given infix.
     * @param infix where to obtain the left separator.
     * @param moretokens number of tokens to take backwards in order to fix mismatches.
     * @return a list of tokens to create a condition with.
     * @throws IOException
     */
    private NavigableMap<Integer, Token> getL2(Separator infix, int moretokens) throws IOException {
        // Tokenise the infix.
        TokenList tokenList = infix.getTokenList(this.tokeniser);
        // get the left separator from the infix tokens.
        NavigableMap<Integer, Token> result = getLeftSeparator(tokenList, moretokens);

        return result;
    }

    /**
     * Get the right separator for the given infix.
     * @param infix where to obtain the right separator.
     * @param moretokens number of tokens to take forwards in order to fix mismatches.
     * @return a list of tokens to create a condition with.
     * @throws IOException
     */
    private NavigableMap<Integer, Token> getR2(Separator infix, int moretokens) throws IOException {
        NavigableMap<Integer, Token> result;

        // The target contains all target tokens.
        Individual target = infix.getTarget();
        if (target != null) {
            TokenList tokenList;
            // Like the origen case in getL1, the target text is tokenised again on every call
            // because nothing is put into tokenisedInd.
            if (!this.tokenisedInd.containsKey(target)) {
                TextLocator targetTextLocator =
                        this.getResultset(target).getTextLocator(target);
                // Tokenise the target
                tokenList = this.tokeniser.tokenise(targetTextLocator.getText());
            } else {
                tokenList = this.tokenisedInd.get(target);
            }
            // get the right separator from the target tokens.
            result = getRightSeparator(tokenList, moretokens);
        } else {
            // An empty text ("nothing").
            result =  this.tokeniser.tokenise("").getTokensMap();
        }

        return result;
    }
}
