/*
 * Learns the origin and target conditions of an automaton transition from the token context around
 * the separator examples that reach it. For each separator, learnCondition takes four token
 * windows: the end of the origin individual's text (L1), the start of the separator (R1), the end
 * of the separator (L2) and the start of the target individual's text (R2). Each window becomes a
 * list of token classes, and the lists for one position are aligned by FivatechStringAligner and
 * turned into a pattern by FivatechPatternDetector. L1 and R1 form the origin UNTIL condition and
 * L2 and R2 the target one, and all four patterns must compile as gnu.regexp expressions before
 * the transition is changed.
 */
package tdg.cedar.fivatech;

import com.hp.hpl.jena.ontology.Individual;

import gnu.regexp.RE;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tdg.cedar.aligners.FivatechStringAligner;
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

public class Fivatech extends Learner {

    /**
     * Token lists per individual, checked before tokenising an origin or target text in getL1 and
     * getR2.
     */
    private final Map<Individual, TokenList> tokenisedInd;
    // Considerar por separado el tamano minimo y el maximo.
    private static int MAX_NUMB_OF_TOKENS = 5;
    
    /**
     * The filter is set on the tokeniser object itself, so it applies to every later tokenise call
     * on that tokeniser, here or elsewhere.
     */
    public Fivatech(Tokeniser tokeniser, 
            Dataset dataset, 
            Separator2Regex sep2regx, 
            Mismatcher mismatcher) {
        super(tokeniser, dataset, sep2regx, mismatcher);
        
        //Filter out ANYTHING tokens
        Set<TokenClass> filter = new HashSet<TokenClass>();
        filter.add(Tokeniser.ANYTHING);
        filter.addAll(tokeniser.getTokeniserConfig().getSuperClasses());
        this.tokeniser.setTokenClassesFilter(filter);
        
        tokenisedInd = new HashMap<Individual, TokenList>();
    }

    @Override
    protected void learnCondition(Transition transition, SeparatorList infixes)
            throws IOException {

        List<List<TokenClass>> left1TokenLists = new ArrayList<List<TokenClass>>();
        List<List<TokenClass>> right1TokenLists = new ArrayList<List<TokenClass>>();
        List<List<TokenClass>> left2TokenLists = new ArrayList<List<TokenClass>>();
        List<List<TokenClass>> right2TokenLists = new ArrayList<List<TokenClass>>();

        // The case count accumulates across calls, growing by the number of separator examples
        // given each time.
        transition.setNumOfCases(transition.getNumOfCases() + infixes.size());

        for (Separator infix : infixes.getSeparators()) {

            // Token classes come out in ascending key order, since values() of a TreeMap iterates
            // by key, so each list keeps text order.
            TreeMap<Integer, Token> l1 = getL1(infix);
            ArrayList<TokenClass> tokenClassesL1 = new ArrayList<TokenClass>();
            for (Token token : l1.values()) {
                tokenClassesL1.add(token.getTokenClass());
            }
            left1TokenLists.add(tokenClassesL1);

            TreeMap<Integer, Token> r1 = getR1(infix);
            ArrayList<TokenClass> tokenClassesR1 = new ArrayList<TokenClass>();
            for (Token token : r1.values()) {
                tokenClassesR1.add(token.getTokenClass());
            }
            right1TokenLists.add(tokenClassesR1);

            TreeMap<Integer, Token> l2 = getL2(infix);
            ArrayList<TokenClass> tokenClassesL2 = new ArrayList<TokenClass>();
            for (Token token : l2.values()) {
                tokenClassesL2.add(token.getTokenClass());
            }
            left2TokenLists.add(tokenClassesL2);

            TreeMap<Integer, Token> r2 = getR2(infix);
            ArrayList<TokenClass> tokenClassesR2 = new ArrayList<TokenClass>();
            for (Token token : r2.values()) {
                tokenClassesR2.add(token.getTokenClass());
            }
            right2TokenLists.add(tokenClassesR2);

        }

        // Alignment runs separately per window, so the four patterns are learnt independently of
        // one another.
        List<TokenClass> left1Vector = FivatechStringAligner.Align(left1TokenLists);
        List<TokenClass> right1Vector = FivatechStringAligner.Align(right1TokenLists);
        List<TokenClass> left2Vector = FivatechStringAligner.Align(left2TokenLists);
        List<TokenClass> right2Vector = FivatechStringAligner.Align(right2TokenLists);

        String left1 = FivatechPatternDetector.getPattern(left1Vector, left1TokenLists);
        String right1 = FivatechPatternDetector.getPattern(right1Vector, right1TokenLists);
        String left2 = FivatechPatternDetector.getPattern(left2Vector, left2TokenLists);
        String right2 = FivatechPatternDetector.getPattern(right2Vector, right2TokenLists);

        Condition origenCondition = new Condition(Condition.Behaviour.UNTIL, left1, right1);
        Condition targetCondition = new Condition(Condition.Behaviour.UNTIL, left2, right2);

        System.out.println("-------------------" + transition + "---------------------------");
        System.out.println("L1: " + left1);
        System.out.println("R1: " + right1); 
        System.out.println("L2: " + left2);
        System.out.println("R2: " + right2);
        System.out.println("----------------------------------------------");

        // Check that every learnt pattern is a valid regular expression
        try{
          // Any pattern gnu.regexp rejects aborts with a RuntimeException wrapping the cause;
          // since the conditions are set only afterwards, the transition keeps its old conditions,
          // though numOfCases has already grown and the patterns have been printed.
          new RE(left1);
        } catch(Exception ex){
          throw new RuntimeException(ex);
        }
        try{
          new RE(right1);
        } catch(Exception ex){
          throw new RuntimeException(ex);
        }
        try{
          new RE(left2);
        } catch(Exception ex){
          throw new RuntimeException(ex);
        }
        try{
          new RE(right2);
        } catch(Exception ex){
          throw new RuntimeException(ex);
        }

        transition.setOrigenCondition(origenCondition);
        transition.setTargetCondition(targetCondition);

    }

    /**
     * Walks the list backwards; cont runs from 0 to MAX_NUMB_OF_TOKENS inclusive, so up to 6
     * tokens are taken from the end, and the TreeMap puts them back in ascending key order, e.g.
     * keys 0..9 give 4..9.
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
     * Same window taken from the front: up to 6 leading tokens, e.g. keys 0..9 give 0..5.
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
     * Window from the end of the origin individual's text, found through its resultset's text
     * locator, or the tokenisation of the empty string when there is no origin. Removing lastKey
     * leaves at most 5 tokens, e.g. 4..9 becomes 4..8, dropping the text's final token;
     * TreeMap.lastKey throws NoSuchElementException on an empty map, so the window must hold at
     * least one token.
     */
    private TreeMap<Integer, Token> getL1(Separator infix) throws IOException {

        Individual origen = infix.getOrigen();
        TreeMap<Integer, Token> result;

        if (origen != null) {

            TokenList tokenList;                
            if (!tokenisedInd.containsKey(origen)) {
                TextLocator origenTextLocator = this.getResultset(origen).getTextLocator(origen);
                tokenList = tokeniser.tokenise(origenTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(origen);
            }

            result = getLeftSeparator(tokenList);

        } else {
            result = tokeniser.tokenise("").getTokensMap();
        }

        
        //La ultima no va
        result.remove(result.lastKey());
        
        return result;
    }

    /**
     * Start of the separator's own tokens; removing lastKey trims the window by one, e.g. 0..5 to
     * 0..4, or for a 3-token separator 0..2 to 0..1.
     */
    private TreeMap<Integer, Token> getR1(Separator infix) throws IOException {

        TokenList tokenList = infix.getTokenList(tokeniser);
        TreeMap<Integer, Token> result = getRightSeparator(tokenList);

        //La ultima no va
        result.remove(result.lastKey());
        
        return result;

    }

    /**
     * End of the separator's tokens; removing lastKey drops the separator's final token, e.g. 4..9
     * becomes 4..8.
     */
    private TreeMap<Integer, Token> getL2(Separator infix) throws IOException {

        TokenList tokenList = infix.getTokenList(tokeniser);
        TreeMap<Integer, Token> result = getLeftSeparator(tokenList);

        //La ultima no va
        result.remove(result.lastKey());
        
        return result;

    }

    /**
     * Mirror of getL1 for the target individual: the leading tokens of its text, or of the empty
     * string when there is no target, with the removal keeping at most the first 5 tokens.
     */
    private TreeMap<Integer, Token> getR2(Separator infix) throws IOException {

        Individual target = infix.getTarget();
        TreeMap<Integer, Token> result;

        if (target != null) {

            TokenList tokenList;
            if (!tokenisedInd.containsKey(target)) {

                TextLocator targetTextLocator = this.getResultset(target).getTextLocator(target);
                tokenList = tokeniser.tokenise(targetTextLocator.getText());
            } else {
                tokenList = tokenisedInd.get(target);
            }

            result = getRightSeparator(tokenList);

        } else {
            result = tokeniser.tokenise("").getTokensMap();
        }

        //La ultima no va
        result.remove(result.lastKey());
        
        return result;
    }
}
