package tdg.cedar.aligners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.Tokeniser;

/**
 * Aligns a matrix of Tokens
 * Align takes a list of Token vectors and returns the aligned vector of Token classes. Each position in the aligned
 * vector holds a representative token class chosen according to whether the elements of the corresponding row in the
 * aligned matrix have the same text.
 */
public class TokensAligner {

    /**
     * Same procedure as the generic aligner, except alignment compares token classes while spans
     * and shifts use Token equals. The input lists are changed in place, and an empty matrix fails
     * on get(0).
     */
    public static List<TokenClass> Align(List<List<Token>> matrix){

        // Adjust element list sizes
        matrix = adjustSizes(matrix);

        //Starting from item 0 to the last one of the longest vector.
        for(int row = 0; row < matrix.get(0).size(); row++){

            // The row bound is read again on each pass because rows are inserted and removed
            // inside the loop.
            while(!isAligned(row, matrix)){

                //Put a null somewhere
                alignRow(row, matrix);

                // Adjust element list sizes
                matrix = adjustSizes(matrix);
                cleanMatrix(matrix);
            }
        }

        cleanMatrix(matrix);

        // Build the aligned vector from the aligned matrix and return it.
        List<TokenClass> result = getAlignedVector(matrix);

        return result;
    }

    /***
     *  Calculates the maximum number of different elements that lay between any two consecutive occurrences of
     *  an element for each element in the matrix
     * @param matrix
     * @return
     */
    private static Map<Token, Integer> calculateSpans(List<List<Token>> matrix){
        Map<Token, Integer> result = new HashMap<Token, Integer>();

        for(int list = 0; list < matrix.size(); list++){
            for(int row = 0; row < matrix.get(list).size(); row++) {
                Token currentElement = matrix.get(list).get(row);

                if(currentElement != null && !result.containsKey(currentElement)) {
                      int span = getSpan(currentElement, matrix);
                          result.put(currentElement, span);
                }
            }
        }

        return result;
    }

    /***
     * Aligns a row in the matrix by applying rule R1, R2 or P1
     * @param row
     * @param matrix
     */
    private static void alignRow (int row, List<List<Token>> matrix){
        // Keyed by Token equals, not by token class, unlike the row comparison in isAligned.
        Map<Token, Integer> spanMap = calculateSpans(matrix);

        boolean R1 = false;
        boolean R2 = false;

        // Try to apply rule R1
        for(int column = 0; column < matrix.size() && !R1; column++) {
            Token element = matrix.get(column).get(row);

            if(element != null) {
                int rup = getRup(row, matrix, matrix.get(column), element);
                // Example: row 5, rup 3 and span 4 give 2 < 4, so the token moves down one row.
                if (element != null && (row - rup) < spanMap.get(element)) {
                    R1 = true;

                    matrix = shift(matrix, row, column, 1);
                }
            }
        }

        // Try to apply rule R2 only if R1 wasn't applied
        if(!R1) {
            int minRDown = Integer.MAX_VALUE;
            Token minRDownElement = null;
            int minDownColumn = Integer.MAX_VALUE;
            Map<Token, Integer> rDownMap = new HashMap<Token, Integer>();
            Set<Token> discard = new HashSet<Token>();

            // Try to apply rule R2
            for (int column = 0; column < matrix.size(); column++) {
                Token currentElement = matrix.get(column).get(row);

                if(currentElement != null) {
                    // rDown matches on token class in the other lists, so a different text with
                    // the same class counts as the next occurrence.
                    int rDown = getRDown(row, matrix, matrix.get(column), currentElement);

                    if (rDown == 0 || discard.contains(currentElement)) {
                        discard.add(currentElement);
                    } else {
                        rDownMap.put(currentElement, rDown);
                        if (rDown < minRDown) {
                            minRDown = rDown;
                            minRDownElement = currentElement;
                            minDownColumn = column;
                        }
                    }
                }

            }

            if (minRDownElement != null) {
                R2 = true;
                // The token is moved down to the nearest later row holding its class. Example: row
                // 1 and rDown 4 insert 3 nulls.
                int length = minRDown - row;
                matrix =  shift(matrix, row, minDownColumn, length);
            }
        }

        if(!R1 && !R2) {
            int P1Column = 0;

            // Apply rule P1
            // Choose an element whose span is 0, or else the first non-null element of the row.
            boolean found = false;
            for(int column = 0; column < matrix.size() && !found; column++){
                Token currentElement = matrix.get(column).get(row);

                // A null cell gets a span of 0, so the null check that follows is required.
                int spans = getSpan(currentElement, matrix);
                if(spans == 0 && currentElement != null){
                    found = true;
                    P1Column = column;
                }
            }

            // Column 0 already serves as the fallback when it is non-null at this row.
            if(!found && matrix.get(P1Column).get(row) == null){
                for(int column = 0; column < matrix.size() && !found; column++){
                    Token currentElement = matrix.get(column).get(row);

                    if(currentElement != null){
                        P1Column = column;
                        found = true;
                    }
                }
            }

            Token element = matrix.get(P1Column).get(row);

            for(int column = 0; column < matrix.size(); column++){
                // Uses Token equals, so a token of the same class but unequal is still pushed
                // down.
                if(!(matrix.get(column).get(row) == null) && !matrix.get(column).get(row).equals(element)){
                    matrix.get(column).add(row, null);
                }
            }

        }
    }

    /***
     * Returns the previous occurrence (f) of the element's token class. If it was not present before the current
     * position, returns 0.
     * @param row
     * @param matrix
     * @param elementsList
     * @param element
     * @return
     */
    private static int getRup(int row, List<List<Token>> matrix, List<Token> elementsList, Token element){
        int result = 0;
        // For each element list in the matrix
        for(int list = 0; list < matrix.size(); list++){
            List<Token> currentMatrixList = matrix.get(list);

                // Check it for elements in the rows above the current one
                for(int i = row - 1; i >= 0; i--){
                    Token currentElement = currentMatrixList.get(i);

                    // Matches by token class in every list, including the token's own; the result
                    // is the largest earlier index, with 0 meaning none.
                    if(currentElement != null && currentElement.getTokenClass().equals(element.getTokenClass()) && (result == 0 || result < i)){
                        result = i;
                    }
                }
        }

        return result;
    }

    /***
     * Returns the most immediate next occurrence (n) of the element's token class. If it does not occur
     * after row then return 0.
     * @param row
     * @param matrix
     * @param elementsList
     * @param element
     * @return
     */
    private static int getRDown(int row, List<List<Token>> matrix, List<Token> elementsList, Token element){
        int result = 0;

        // For each element list in the matrix
        for(int list = 0; list < matrix.size(); list++){
            List<Token> currentMatrixList = matrix.get(list);

            // Skip the list the element comes from
            if(currentMatrixList != elementsList){

                for(int i = row + 1; i < currentMatrixList.size(); i++){
                    Token currentElement = currentMatrixList.get(i);

                    // Only other lists are searched; the result is the smallest later index with
                    // the same class, or 0.
                    if(currentElement != null && currentElement.getTokenClass().equals(element.getTokenClass()) && (result == 0 || result > i) ){
                        result = i;
                    }
                }
            }
        }

        return result;
    }

    /**
     * @param element
     * @return 0 if element is null. The greatest span of element otherwise
     */
    private static int getSpan(Token element, List<List<Token>> matrix){
        int result = 0;
        int maxSize = 0;
        int currentDistance = 0;

        if(element != null) {
            for (List<Token> currentList : matrix) {

                if (currentList.contains(element)) {

                    for (int i = 0; i < currentList.size(); i++) {

                        if(currentList.get(i) != null && currentList.get(i).equals(element)) {
                            for (int j = i + 1; j < currentList.size(); j++) {

                                // Occurrences are found by Token equals, not by class, so the span
                                // counts distinct tokens between equal tokens.
                                if (currentList.get(i).equals(currentList.get(j))) {

                                    // Count the number of different elements between positions i and j
                                    HashSet<Token> sep = new HashSet<Token>(currentList.subList(i, j));
                                    // Null cells left by shifting are no element.
                                    sep.remove(null);

                                    currentDistance = sep.size();

                                    // Avoid the search for another element of the same kind that is outside the
                                    // "i" and "j" range.
                                    i = j;

                                    if (maxSize < currentDistance) {
                                        maxSize = currentDistance;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            result = -1;
        }

        // Replaces the -1 from the null branch, so a null token gives a span of 0.
        result = maxSize;
        return result;
    }

    /***
     * Verifies if all the elements in a given row are aligned or not
     * @param row
     * @param matrix
     * @return true if all the elements in the row are aligned, false otherwise.
     */
    private static boolean isAligned(int row, List<List<Token>> matrix){
        boolean result = true;
        Token ant = null;
        for(int i = 0; i < matrix.size() && result; i++){
            if(matrix.get(i).size() > row) {
                if (ant == null) {
                    ant = matrix.get(i).get(row);
                } else {
                    // Rows are compared by token class, and null cells are ignored. A row is
                    // aligned once every non-null token shares one class.
                    if (ant != null && matrix.get(i).get(row) != null && !matrix.get(i).get(row).getTokenClass().equals(ant.getTokenClass())) {
                        result = false;
                    }
                }
            }
        }

        return result;
    }

    /***
     * Adjust all the lists in the matrix to the same length by appending null values.
     * @param matrix
     * @return
     */
    private static List<List<Token>> adjustSizes(List<List<Token>> matrix){
        int maxSize = 0;

        // Find the longest vector's length
        for(int list = 0; list < matrix.size(); list++){
            // Only the length of each list matters; the inner loop rechecks the same value.
            for(int row = 0; row < matrix.get(list).size(); row++){
                if(maxSize < matrix.get(list).size()){
                    maxSize = matrix.get(list).size();
                }
            }
        }


        // Adjust all other vector's sizes so
        // they match the size of the longest vector
        // in the matrix.
        for(List<Token> currentList : matrix){
            if(currentList.size() < maxSize){
                int currentSize = currentList.size();

                for(int i = 0; i < (maxSize - currentSize); i++){
                    currentList.add(null);
                }
            }
        }

        return matrix;
    }

    /***
     * Removes null rows from the matrix
     * @param matrix
     * @return
     */
    private static List<List<Token>> cleanMatrix(List<List<Token>> matrix){

        List<Integer> toDelete = new ArrayList<Integer>();
        boolean nullRow;

        for(int row = 0; row < matrix.get(0).size(); row++){
            nullRow = true;

            for(int list = 0; list < matrix.size() && nullRow; list++){
                if(matrix.get(list).get(row) != null){
                    nullRow = false;
                }
            }

            if(nullRow){
                toDelete.add(row);
            }
        }

        int deleted = 0;

        for(int rowToDelete = 0; rowToDelete < toDelete.size(); rowToDelete++){

            // The offset accounts for the rows already removed; the ascending order of toDelete
            // makes this correct.
            int rowToDel = toDelete.get(rowToDelete) - deleted;
            for (List<Token> currentList : matrix) {
                // Calls remove(int) to drop the position, not a Token by value.
                currentList.remove(rowToDel);
            }

            deleted++;
        }

        return matrix;
    }

    /***
     * Inserts length null elements at the given row in every list whose element at that row equals the given one
     * @param matrix
     * @param row
     * @param column
     * @param length
     */
    private static List<List<Token>> shift(List<List<Token>> matrix, int row, int column, int length){
        Token element = matrix.get(column).get(row);

        List<Integer> ColumnsToShift = new ArrayList<Integer>();

        for(int i = 0; i < matrix.size(); i++){
            // Lists holding an equal Token at this row are shifted together so they stay in one
            // row.
            if(matrix.get(i).get(row) != null && matrix.get(i).get(row).equals(element)){
                ColumnsToShift.add(i);
            }
        }

        for(int i = 0; i < ColumnsToShift.size(); i++){
            List<Token> toShift = matrix.get(ColumnsToShift.get(i));

            for(int j = 0; j < length; j++) {
                toShift.add(row + j, null);
            }
        }

        // Adjust element list sizes
        matrix = adjustSizes(matrix);

        return matrix;
    }

    /***
     * Builds the aligned vector using the elements in the aligned matrix. Basically what it does is select one TokenClass
     * from each row in the matrix and add it to the aligned vector.
     * @param matrix
     * @return
     */
    private static List<TokenClass> getAlignedVector(List<List<Token>> matrix){
        List<TokenClass> result = new ArrayList<TokenClass>();

        // After cleanMatrix every row has a non-null token, which getTokenClassForRow depends on.
        for(int row = 0; row < matrix.get(0).size(); row++){
            TokenClass rowResult = getTokenClassForRow(matrix, row);
            result.add(rowResult);
        }

        return result;
    }

    /**
     * Compares token text, skipping null cells; the first non-null cell sets the reference text.
     */
    private static boolean equalRow(List<List<Token>> matrix, int row){
        Token ant = null;
        boolean result = true;

        for(int i = 0; i < matrix.size() && result; i++){
            Token current = matrix.get(i).get(row);
            if(ant == null){
                ant = current;
            } else if(ant != null && current != null && !ant.getText().equals(current.getText())){
                result = false;
            }
        }

        return result;
    }

    /**
     * A row whose tokens share one text becomes a literal class built from that token. A mixed row
     * takes the class of its first non-null token.
     */
    private static TokenClass getTokenClassForRow(List<List<Token>> matrix, int row){
        TokenClass result;

        if(equalRow(matrix, row)){
            boolean found = false;
            int col =0;
            for(col = 0; col < matrix.size() && !found; col++){
                if(matrix.get(col).get(row) != null) {
                    found = true;
                }
            }

            // The loop increments col once more after the match, so col - 1 is the matching
            // column. A row of only nulls would fail here.
            result = new TokenClass("Literal", Tokeniser.ANYTHING, matrix.get(col - 1).get(row).getAsLiteral());
        } else {
            boolean found = false;
            int col =0;
            for(col = 0; col < matrix.size() && !found; col++){
                if(matrix.get(col).get(row) != null) {
                    found = true;
                }
            }

            result = matrix.get(col - 1).get(row).getTokenClass();
        }

        return result;
    }
}
