package tdg.cedar.tex;

import java.util.ArrayList;
import java.util.List;

import tdg.cedar.tokeniser.Token;

/**
 * A helper class to show the contents of interest of a string.
 */
class SharedContents {

    int start, end;
    List<Token> tokensList;

    /**
     * start is inclusive and end exclusive, as for List.subList; both must lie within the token
     * list.
     */
    public SharedContents(int startIndex, int endIndex, List<Token> tokens) {
        this.start = startIndex;
        this.end = endIndex;
        this.tokensList = tokens;
    }

    /**
     * Get the contents of interest for this string.
     * @return a list of tokens that contains the shared contents of the
     * corresponding string for the given parameters at construct class.
     */
    List<Token> getSharedContents() {
        // Copies the range so later changes to the result do not write through to the source text.
        List<Token> result =
                new ArrayList<Token>(this.tokensList.subList(this.start, this.end));

        return result;
    }

    /**
     * Get the contents for this string before the shared contents.
     * @return a list of tokens that contains the contents of the string
     * before the interesting part.
     */
    List<Token> getPreSharedContents() {
        List<Token> result;

        // When the shared contents start at index 0 nothing comes before them, and an empty list
        // is returned.
        if (this.start != 0) {
            result =
                    new ArrayList<Token> (this.tokensList.subList(0, this.start));
        } else {
            result = new ArrayList<Token>();
        }

        return result;
    }

    /**
     * Get the contents for this string after the shared contents.
     * @return a list of tokens that contains the contents of the string
     * after the interesting part.
     */
    List<Token> getPosSharedContents() {
        List<Token> result;

        // When the shared contents end at the last token nothing follows, and an empty list is
        // returned.
        if (this.end != this.tokensList.size()) {
            result =
                    new ArrayList<Token> (this.tokensList.subList(this.end, this.tokensList.size()));
        } else {
            result = new ArrayList<Token>();
        }
        return result;
    }

    @Override
    public String toString() {
        String result = new StringBuilder("From:").append(this.start)
            .append(" to").append(this.end).append(" : ").append(this.tokensList).toString();

        return result;
    }

    @Override
    public boolean equals(Object sc) {
        boolean result = false;

        if (sc instanceof SharedContents) {
            SharedContents sce = (SharedContents) sc;
            if (sce.start == this.start && sce.end == this.end) {
                result = true;
            }
        }

        return result;
    }
}
