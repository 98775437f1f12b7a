package tdg.cedar.tex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import tdg.cedar.patricia.ForwardPT;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;

/**
 * Contains several methods to create and process strings trees.
 * Use the method {@link #BuildStrNode(List, int, int)} to create
 * a strings tree from some strings. Then the method {@link #buildRegex(StrNode, Tokeniser)}
 * will create a regex to extract the common pattern from the strings used to build
 * the tree.
 */
public class StrNodeBuilder {

    /**
     * <p>Builds a strings tree from a list of lists of tokens.</p>
     * <p>The leaves are developed looking for shared contents of max tokens
     * first and then of fewer tokens, down to min. Whenever a pass creates new
     * leaves, the same number of tokens is tried again.
     * See {@link #developLeaves(StrNode, int)} for more details.</p>
     *
     * @param tokensLists the lists of tokens to put into the tree.
     * @param max the maximum number of tokens of a shared content; it is
     * reduced to the size of the longest list.
     * @param min the minimum number of tokens of a shared content.
     * @return a StrNode, root of a tree containing the strings in the given
     * argument. Note that the strings are part of the in the StrNode, after calling
     * this method the given strings are not usable.
     */
    public static StrNode BuildStrNode(List<List<Token>> tokensLists, int max, int min) {
        // Put the strings into the root.
        StrNode result = new StrNode(tokensLists);

        // Get the maximum list size (this means, maximum number of tokens).
        int listsMaxSize = getMaxListSize(tokensLists);

        // Shared contents can never be longer than the longest text, so larger values would only
        // waste passes.
        if (max > listsMaxSize) {
            max = listsMaxSize;
        }

        int prvNumLeaves;

        // Develop leaves from max shared elements down to min.
        for (int i = max; i >= min; i--) {
            // Develop leaves...
            prvNumLeaves = result.getNumberOfLeaves();
            developLeaves(result, i);
            if (prvNumLeaves < result.getNumberOfLeaves()) {
                // Undoes the decrement so the same length is tried again on the new leaves; the
                // loop ends only when a pass adds no leaves.
                i++;
            }
        }

        return result;
    }

    /**
     * Develop leaves in the given StrNode. Only the first and last children
     * of a developed node are developed further.
     * @param node to check for leaves. 
     * @param numberOfTokens in order to create lists of well formed tokens.
     */
    public static void developLeaves(StrNode node, int numberOfTokens) {
        // Only leaves are split; nodes that already have children pass the work down to their
        // first and last children.
        if (node.children.size() == 0) {
            createChildren(node, numberOfTokens);
        } else {
            // The middle child is never developed here; its shared contents and separators are
            // handled when the regex is built.
            developLeaves(node.getFirstChild(), numberOfTokens);
            developLeaves(node.getLastChild(), numberOfTokens);
        }
    }

    /**
     * Create children for the given node. Children are created if every non-empty
     * text contains a run of numberOfTokens tokens taken from the shortest
     * non-empty text.
     * @param node
     * @param numberOfTokens is the number of tokens to consider as shared contents.
     */
    private static void createChildren(StrNode node, int numberOfTokens) {
        // List<Token>: key, the text.
        // List<SharedContents>: the places where the shared contents appear in that text.
        Map<List<Token>, List<SharedContents>> sharedContentsList =
                new HashMap<List<Token>, List<SharedContents>>(node.texts.size());

        // Needs at least two non-empty texts, each long enough to hold a run of numberOfTokens
        // tokens.
        if (node.texts.size() > 1 && canBeDeveloped(node.texts, numberOfTokens)) {
            // Get the minimum list containing a value greater than 0.
            List<Token> firstText = getMinListSizeNotZero(node.texts);
            if (firstText != null) {
                // Get the number of tokens from the smallest text and compare it to
                // all others and try to find sharedElements tokens that are shared from
                // all elements.
                for (int j = 0; (j + numberOfTokens)<= firstText.size(); j++) {
                    List<Token> currentTokens = firstText.subList(j, j+numberOfTokens);

                    // If this list does not contain a proper landmark, do not consider it.
                    if (!isGoodLandmark(currentTokens)) {
                        continue;
                    }

                    // Compare until all strings contain this set of tokens or not.
                    boolean sharesTokens = true;
                    // Empty texts are skipped, so they do not stop a candidate from being shared.
                    for (int i = 0; i < node.texts.size() && sharesTokens; i++) {
                        List<Token> currentText = node.texts.get(i);
                        if (currentText.size() > 0) {
                            // Compare all lists.
                            for (int k = 0; (k + numberOfTokens) <= currentText.size(); k++) {
                                List<Token> currentTokensSubList = currentText.subList(k, k+numberOfTokens);
                                if (compareTokensLists(currentTokens, currentTokensSubList)) {
                                    SharedContents shared = new SharedContents(k, k + numberOfTokens,
                                                            currentText);
                                    List<SharedContents> list = sharedContentsList.get(currentText);
                                    if (list == null) {
                                        list = new ArrayList<SharedContents>();
                                    }
                                    if (!list.contains(shared)) {
                                        list.add(shared);
                                    }
                                    sharedContentsList.put(currentText, list);
                                    // Skips past the match so occurrences never overlap; with the
                                    // loop's k++ the next search starts at the match's end.
                                    k += numberOfTokens - 1;
                                }
                            }
                            // A text with no occurrence rejects this candidate for the whole node.
                            if (sharedContentsList.get(currentText) == null) {
                                // Fail to find sharedElements tokens for that list.
                                sharesTokens = false;
                            }
                        }
                    }   // for lists.

                    if (sharesTokens) {
                        break;
                    }

                    // Drops the partial matches of a rejected candidate before the next window is
                    // tried.
                    sharedContentsList.clear();
                }   // for j
            }   // if first text != null.
        }   // if can be developed.

        // If shared contents were found, create the children.
        if (sharedContentsList.size() > 0) {
            // Create the children.
            createChildrenNodes(node, sharedContentsList);
        }
    }

    /**
     * Given a map from each string to the list of shared contents in it,
     * fill the children of the node: the pre on the first child,
     * the shared contents on the middle child and the pos on the last child.
     * @param node
     * @param sharedContentsList
     */
    private static void createChildrenNodes(StrNode node,
            Map<List<Token>, List<SharedContents>> sharedContentsList) {

        // Keys are the texts themselves in a HashMap, so texts are taken in hash order and equal
        // texts collapse into one entry.
        Iterator<List<Token>> currentTexts = sharedContentsList.keySet().iterator();

        StrNode parentNode = node;

        List<Token> currentText;
        int startIndex, lastIndex, fromIndex;

        // Code to create children nodes.
        while(currentTexts.hasNext()) {
            currentText = currentTexts.next();
            List<SharedContents> currentSCList = sharedContentsList.get(currentText);

            if (parentNode.children.size() == 0) {
                // The nodes were not created yet, create them.
                StrNode pre = new StrNode(new ArrayList<List<Token>>());
                StrNode shared = new StrNode(new ArrayList<List<Token>>());
                StrNode pos = new StrNode(new ArrayList<List<Token>>());

                parentNode.children.put(0, pre);
                parentNode.children.put(1, shared);
                parentNode.children.put(2, pos);
            }

            // lastIndex ends up as the end of the last shared occurrence, which starts the pos
            // part.
            lastIndex = currentText.size();
            startIndex = 0;
            // Apply the current split points to distribute the tokens.


            SharedContents currentSC;
            fromIndex = 0;

            for (int k = 0; k < currentSCList.size(); k++) {
                currentSC = currentSCList.get(k);

                if (k == 0) {
                    startIndex = currentSC.start;
                }

                fromIndex = currentSC.start;

                // k never reaches the list size, so this adds a separator before every occurrence
                // but the first.
                if (k != 0 && k != currentSCList.size()) {
                    // Add the separator between the previous and the current shared contents.
                    List<Token> separator = currentText.subList(lastIndex, fromIndex);
                    parentNode.getMiddleChild().separators.add(separator);
                }
                lastIndex = currentSC.end;
                // Add the middle part.
                parentNode.getMiddleChild().texts.add(currentSC.getSharedContents());

                // A text with a single occurrence leaves one null separator, which later makes the
                // repetition optional.
                if (currentSCList.size() == 1 && !parentNode.getMiddleChild().separators.contains(null)) {
                    // A single shared content in a string is marked with a null separator.
                    parentNode.getMiddleChild().separators.add(null);
                }
            }
            // Add the leaf nodes.
            // First child.
            parentNode.getFirstChild().texts.add(currentText.subList(0, startIndex));
            // Last child.
            parentNode.getLastChild().texts.add(currentText.subList(lastIndex, currentText.size()));
        }
    }

    /*
     * Compares two lists of tokens. Two lists are equal if they have the same
     * size and the tokens at the corresponding positions are equal.
     */
    private static boolean compareTokensLists(List<Token> list1, List<Token> list2) {
        boolean result = true;

        // If only one list is null, size() below throws a NullPointerException.
        if (list1 == null && list2 == null) {
            // Both lists are null.
            result = true;
        } else if (list1.size() == list2.size()){
            // The sizes match, now compare the tokens.
            for (int i = 0; i < list1.size() && result; i++) {
                Token t1 = list1.get(i);
                Token t2 = list2.get(i);

                if (!t1.equals(t2)) {
                    result = false;
                }
            }
        } else {
            // The sizes does not match.
            result = false;
        }

        return result;
    }

    /**
     * Build a regex using the strings tree structure given its
     * root node.
     * @param root the root of the strings tree.
     * @return the regex created for the given tree.
     * @throws IOException
     */
    public static String buildRegex(StrNode root, Tokeniser tokeniser) throws IOException {
        return buildNodeRegex(root, tokeniser);
    }

    /*
     * Recursively build regex for each node.
     */
    private static String buildNodeRegex(StrNode node, Tokeniser tokeniser) throws IOException {
        String result = "";

        // Children are always created as a full set, so no first child means a leaf.
        if (node.getFirstChild() == null) {
            // Leaf
            if (node.texts.size() > 0 && isPrintable(node.texts)) {
                // There is something printable in the texts.
                boolean open = node.texts.size() > 0;
                if (open) {
                    result += "(";
                }
                // Each text gets an EOF token appended so the right regex is built over whole
                // texts.
                ForwardPT fpt = new ForwardPT(tokeniser);
                result += fpt.buildRightRegex(getTokensLists(node.texts));

                if (open) {
                    result += ")";
                }
                // A leaf with both empty and non-empty texts may be absent, so its group gets "?".
                if (isOptional(node.texts)) {
                    result += "?";
                }
            }
        } else {
            // Get the regex for the children.
            // first child.
            if (isOptional(node.texts)) {
                result += "(";
            }
            result += buildNodeRegex(node.getFirstChild(), tokeniser);
            // middle child, the shared part.
            result += buildMiddleNodeRegex(node.getMiddleChild(), tokeniser);
            // last child.
            result += buildNodeRegex(node.getLastChild(), tokeniser);
            if (isOptional(node.texts)) {
                result += ")?";
            }
        }

        return result;

    }

    /**
     * Null separators are removed while building and put back afterwards, leaving the node's
     * separators as they were.
     */
    private static String buildMiddleNodeRegex(StrNode middleChild, Tokeniser tokeniser) throws IOException {
        String result = "";

        boolean containsNull = middleChild.separators.contains(null);

        while(middleChild.separators.contains(null)) {
            middleChild.separators.remove(null);
        }

        // With no real separators the shared contents appear once per text.
        if (middleChild.separators.size() == 0) {
            // There is only one element.
            result += "(?:";
            // Only the first text is used; every middle text holds the same tokens.
            result += getAsRegex(middleChild.texts.get(0));
            result += ")";

            if (isOptional(middleChild.texts)) {
                result += "?";
            }
        } else {
            // The shared contents repeat, separated by the separators.
            result += getAsRegex(middleChild.texts.get(0));

            if (middleChild.separators.size() > 0){
                result += "(?:";
                // The separators get their own strings tree, built from their longest size down to
                // single tokens.
                StrNode sepsNode = BuildStrNode(middleChild.separators, getMaxListSize(middleChild.separators), 1);

                result += buildRegex(sepsNode, tokeniser);
                result += "(?:";

                result += getAsRegex(middleChild.texts.get(0));
                result += ")";

                result += ")"; // ?: part.

                // A null separator allows no repetition.
                if (containsNull) {
                    result += "*";
                } else {
                    result += "+";
                }
            }
        }

        if (containsNull) {
            middleChild.separators.add(null);
        }

        return result;
    }

    private static List<LinkedList<Token>> getTokensLists(
            List<List<Token>> ListtokenList) {
        List<LinkedList<Token>> result = new ArrayList<LinkedList<Token>>();
        for (int i = 0; i < ListtokenList.size(); i++) {
            LinkedList<Token> currentList = new LinkedList<Token>(ListtokenList.get(i));
            currentList.addLast(new Token(Tokeniser.EOF, currentList.size(), "$"));
            result.add(currentList);
        }
        return result;
    }

    /*
     * Determines if this list can be developed into more sub child lists:
     * at least two lists are not empty and every non-empty list contains
     * enough tokens to accept the required shared elements.
     * @param lists list of tokens.
     * @param numberofTokens is the number of tokens for the sublists.
     */
    private static boolean canBeDeveloped(List<List<Token>> lists, int numberofTokens) {
        boolean result = true;
        int morethanZero = 0;

        for (int i = 0; i < lists.size() && result; i++) {
            if (lists.get(i).size() != 0) {
                morethanZero++;
                if(lists.get(i).size() < numberofTokens) {
                    result = false;
                }
            }
        }

        // A single non-empty list has nothing to share with, so it cannot be developed.
        result = result && morethanZero > 1;

        return result;
    }

    /*
     * Determines if there is a not empty list.
     */
    private static boolean isPrintable(List<List<Token>> lists) {
        boolean result = false;
        for (int i = 0; i < lists.size() && !result; i++) {
            if(lists.get(i).size() > 0) {
                result = true;
            }
        }

        return result;
    }

    /*
     * Gets the minimum list with a size greater than zero.
     * If all lists have zero as size, returns null.
     */
    private static List<Token> getMinListSizeNotZero(List<List<Token>> lists) {
        List<Token> result = null;

        int min = Integer.MAX_VALUE;

        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).size() != 0 && lists.get(i).size() < min) {
                min = lists.get(i).size();
                result = lists.get(i);
            }
        }

        return result;
    }

    /*
     * Gets the maximum list size.
     */
    private static int getMaxListSize(List<List<Token>> lists) {
        int max = 0;

        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).size() > max) {
                max = lists.get(i).size();
            }
        }

        return max;
    }

    // If this list contains well defined start and final context, then it is OK as landmark.
    private static boolean isGoodLandmark(List<Token> list) {
        boolean result = true;

        // for now, all list are good in this version.

        return result;
    }


    // Get a String representation for the given list of tokens.
    private static String getAsRegex(List<Token> list) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < list.size(); i++) {
            result.append(list.get(i).getAsLiteral());
        }

        return result.toString();
    }

    // A list of lists is optional if it contains an empty list and a non-empty one.
    private static boolean isOptional(List<List<Token>> lists) {
        boolean result = false;

        for (int i = 0; i < lists.size() && !result; i++) {
            if (lists.get(i).size() == 0) {
                result = true;
            }
        }

        // Avoid complete empty sets.
        result &= isPrintable(lists);

        return result;
    }
}
