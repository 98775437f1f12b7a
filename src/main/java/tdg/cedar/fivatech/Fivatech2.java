/*
 * Learns a transition's origin and target conditions from four token windows taken for each infix
 * separator: the end of the origin individual's text, the start and end of the infix itself, and
 * the start of the target individual's text. Each set of windows is aligned into a token-class
 * vector and turned into a pattern string by the Fivatech pattern detector. Every pattern is
 * compiled with gnu.regexp before it is stored as an UNTIL condition. learnCondition repeats the
 * learning with a wider window while the mismatcher still reports mismatches, through the
 * window-size field that the window builders read.
 */
package tdg.cedar.fivatech;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tdg.cedar.aligners.TokensAligner1;
import tdg.cedar.automata.Condition;
import tdg.cedar.automata.Transition;
import tdg.cedar.datasets.Dataset;
import tdg.cedar.mismatches.Mismatcher;
import tdg.cedar.patternDetectors.FivatechPatternDetector;
import tdg.cedar.resultsets.TextLocator;
import tdg.cedar.separators.Separator;
import tdg.cedar.separators.Separator2Regex;
import tdg.cedar.separators.SeparatorList;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.learners.Learner;

public class Fivatech2 extends Learner {

    /**
     * Tokenised text per individual; getL1 and getR2 use the entry found here instead of
     * tokenising the individual's text again.
     */
    private final Map<Individual, TokenList> tokenisedInd;
    /**
     * Window size for every separator side; learnCondition widens it on each mismatch retry and
     * sets it back once the transition is learnt.
     */
    private int MAX_NUMB_OF_TOKENS = 7;
    /**
     * Upper bound on retries in learnCondition, so one call runs at most four learning passes.
     */
    private final int MAXMISMATCH = 3;

    /**
     * Limits the tokeniser's token classes to Tokeniser.ANYTHING plus the super classes from its
     * configuration, so aligned windows are compared at that level.
     */
    public Fivatech2(Tokeniser tokeniser, Dataset dataset, Separator2Regex sep2regx, Mismatcher mismatcher) {
        super(tokeniser, dataset, sep2regx, mismatcher);
        Set<TokenClass> filter = new HashSet<TokenClass>();
        filter.add(Tokeniser.ANYTHING);
        filter.addAll(tokeniser.getTokeniserConfig().getSuperClasses());
        this.tokeniser.setTokenClassesFilter(filter);
        tokenisedInd = new HashMap<Individual, TokenList>();
    }

    @Override
    protected void learnCondition(Transition transition, SeparatorList infixes) throws IOException, REException {
        // Saved so the window size can be restored after the retries have widened it.
        int numOfTokens = MAX_NUMB_OF_TOKENS;
        // The infixes are counted once, however many retries follow.
        transition.setNumOfCases(transition.getNumOfCases() + infixes.size());
        learnConditionRecur(transition, infixes);
        // Each retry adds i to the current window, so starting from 7 the passes use 7, 8, 10 and
        // 13 tokens; the loop stops early once the mismatcher reports no mismatch for the
        // conditions just learnt.
        for (int i = 1; i <= MAXMISMATCH && mismatcher.mismatches(resultsets, transition, infixes); i++) {
            System.out.println("Mismatch, then try with " + i + " tokens.");
            MAX_NUMB_OF_TOKENS = MAX_NUMB_OF_TOKENS + i;
            learnConditionRecur(transition, infixes);
        }
        MAX_NUMB_OF_TOKENS = numOfTokens;
    }

    /**
     * Rebuilds both conditions from scratch, so each retry overwrites the previous pass. Entry k
     * of every window list comes from the k-th separator, keeping the four lists index-aligned
     * with the infixes.
     */
    private void learnConditionRecur(Transition transition, SeparatorList infixes) throws IOException {
        List<List<Token>> left1TokenLists = new ArrayList<List<Token>>();
        List<List<Token>> right1TokenLists = new ArrayList<List<Token>>();
        List<List<Token>> left2TokenLists = new ArrayList<List<Token>>();
        List<List<Token>> right2TokenLists = new ArrayList<List<Token>>();

        // Each TreeMap is keyed by token position, so values() yields tokens in text order
        // whichever direction the window was collected in.
        for (Separator infix : infixes.getSeparators()) {
            TreeMap<Integer, Token> l1 = getL1(infix);
            left1TokenLists.add(new ArrayList(l1.values()));
            TreeMap<Integer, Token> r1 = getR1(infix);
            right1TokenLists.add(new ArrayList(r1.values()));
            TreeMap<Integer, Token> l2 = getL2(infix);
            left2TokenLists.add(new ArrayList(l2.values()));
            TreeMap<Integer, Token> r2 = getR2(infix);
            right2TokenLists.add(new ArrayList(r2.values()));
        }

        // Aligning each window set gives one token-class vector for all infixes on that side; the
        // per-infix class lists built below go alongside it to the pattern detector.
        List<TokenClass> left1Vector = TokensAligner1.Align(left1TokenLists);
        List<TokenClass> right1Vector = TokensAligner1.Align(right1TokenLists);
        List<TokenClass> left2Vector = TokensAligner1.Align(left2TokenLists);
        List<TokenClass> right2Vector = TokensAligner1.Align(right2TokenLists);

        List<List<TokenClass>> left1TokenClasses = getTokensClasses(left1TokenLists);
        List<List<TokenClass>> right1TokenClasses = getTokensClasses(right1TokenLists);
        List<List<TokenClass>> left2TokenClasses = getTokensClasses(left2TokenLists);
        List<List<TokenClass>> right2TokenClasses = getTokensClasses(right2TokenLists);

        String left1 = FivatechPatternDetector.getPattern(left1Vector, left1TokenClasses);
        String right1 = FivatechPatternDetector.getPattern(right1Vector, right1TokenClasses);
        String left2 = FivatechPatternDetector.getPattern(left2Vector, left2TokenClasses);
        String right2 = FivatechPatternDetector.getPattern(right2Vector, right2TokenClasses);

        // The origin condition uses the windows around the start of the infix, and the target
        // condition uses those around its end.
        Condition origenCondition = new Condition(Condition.Behaviour.UNTIL, left1, right1);
        Condition targetCondition = new Condition(Condition.Behaviour.UNTIL, left2, right2);

        // check regex
        try {
            new RE(left1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        try {
            new RE(right1);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        try {
            new RE(left2);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        try {
            new RE(right2);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }

        transition.setOrigenCondition(origenCondition);
        transition.setTargetCondition(targetCondition);
    }

    /**
     * Produces a list of the same shape holding each token's class; a null token yields a null
     * class at the same index, so positions stay aligned with the token lists.
     */
    private List<List<TokenClass>> getTokensClasses(List<List<Token>> tokens) {
        List<List<TokenClass>> result = new ArrayList<List<TokenClass>>(tokens.size());

        for (int i = 0; i < tokens.size(); i++) {
            result.add(i, new ArrayList<TokenClass>());
            for (int j = 0; j < tokens.get(i).size(); j++) {
                Token currentToken = tokens.get(i).get(j);
                if (currentToken != null) {
                    result.get(i).add(j, currentToken.getTokenClass());
                } else {
                    result.get(i).add(j, null);
                }
            }
        }

        return result;
    }

    /**
     * Walks backwards from the end of the list; because cont runs from 0 to MAX_NUMB_OF_TOKENS
     * inclusive, it keeps up to MAX_NUMB_OF_TOKENS + 1 tokens (8 with the default of 7), or the
     * whole list if it is shorter.
     */
    private TreeMap<Integer, Token> getLeftSeparator(TokenList tokenList) {
        TreeMap<Integer, Token> result = new TreeMap<Integer, Token>();
        Iterator<Map.Entry<Integer, Token>> backtokensItr = tokenList.reverseIterator();
        for (int cont = 0; backtokensItr.hasNext() && cont <= MAX_NUMB_OF_TOKENS; cont++) {
            Map.Entry<Integer, Token> currentEntry = backtokensItr.next();
            result.put(currentEntry.getKey(), currentEntry.getValue());
        }
        return result;
    }

    /**
     * Same bound as getLeftSeparator but taken from the start of the list, giving up to
     * MAX_NUMB_OF_TOKENS + 1 leading tokens.
     */
    private TreeMap<Integer, Token> getRightSeparator(TokenList tokenList) {
        Iterator<Map.Entry<Integer, Token>> tokensItr = tokenList.iterator();
        TreeMap<Integer, Token> result = new TreeMap<Integer, Token>();
        for (int cont = 0; tokensItr.hasNext() && cont <= MAX_NUMB_OF_TOKENS; cont++) {
            Map.Entry<Integer, Token> currentEntry = tokensItr.next();
            result.put(currentEntry.getKey(), currentEntry.getValue());
        }
        return result;
    }

    /**
     * Left window of the origin: the trailing tokens of the origin's text, fetched through its
     * resultset's text locator, or of the empty string when there is no origin. Removing the
     * highest key drops the origin's final token, the one next to the infix, so 8 collected tokens
     * become 7.
     */
    private TreeMap<Integer, Token> getL1(Separator infix) throws IOException {
        Individual origen = infix.getOrigen();
        TreeMap<Integer, Token> result;
        if (origen != null) {
            TokenList tokenList;
            if (!tokenisedInd.containsKey(origen)) {
                TextLocator origenTextLocator = getResultset(origen).getTextLocator(origen);
                tokenList = tokeniser.tokenise(origenTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(origen);
            }
            result = getLeftSeparator(tokenList);
        } else {
            result = tokeniser.tokenise("").getTokensMap();
        }
        // discard the last token
        result.remove(result.lastKey());
        return result;
    }

    /**
     * Right window of the infix: its leading tokens. Removing the highest key drops the farthest
     * of them, so at most MAX_NUMB_OF_TOKENS remain.
     */
    private TreeMap<Integer, Token> getR1(Separator infix) throws IOException {
        TokenList tokenList = infix.getTokenList(tokeniser);
        TreeMap<Integer, Token> result = getRightSeparator(tokenList);
        // discard the last token
        result.remove(result.lastKey());
        return result;
    }

    /**
     * Left window of the infix: its trailing tokens. Removing the highest key drops the infix's
     * final token, the one next to the target.
     */
    private TreeMap<Integer, Token> getL2(Separator infix) throws IOException {
        TokenList tokenList = infix.getTokenList(tokeniser);
        TreeMap<Integer, Token> result = getLeftSeparator(tokenList);
        // discard the last token
        result.remove(result.lastKey());
        return result;
    }

    /**
     * Right window of the target: the leading tokens of the target's text, or of the empty string
     * when there is no target. Removing the highest key drops the farthest token collected.
     */
    private TreeMap<Integer, Token> getR2(Separator infix) throws IOException {
        Individual target = infix.getTarget();
        TreeMap<Integer, Token> result;
        if (target != null) {
            TokenList tokenList;
            if (!tokenisedInd.containsKey(target)) {
                TextLocator targetTextLocator = getResultset(target).getTextLocator(target);
                tokenList = tokeniser.tokenise(targetTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(target);
            }
            result = getRightSeparator(tokenList);
        } else {
            result = tokeniser.tokenise("").getTokensMap();
        }
        // discard the last token
        result.remove(result.lastKey());
        return result;
    }
}
