package tdg.cedar.aligners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Aligns a matrix of elements.
 * Align takes a list of element vectors, inserts null elements where needed so that equal elements share the same
 * row, and returns the aligned vector, built from the first non-null element of each row.
 */
public class FivatechStringAligner {
    /**
     * Aligns the lists in place: they are padded with nulls, get nulls inserted and lose all-null
     * rows, so callers see their input lists changed. An empty matrix fails on matrix.get(0). Each
     * list must accept add and remove, so fixed-size or immutable lists cannot be passed.
     */
    public static <T> List<T> Align(List<List<T>> matrix){

        // Adjust element list sizes
        matrix = adjustSizes(matrix);

        //Starting from item 0 to the last one of the longest vector.
        for(int row = 0; row < matrix.get(0).size(); row++){

            // The row bound is read again on every pass because alignRow and cleanMatrix change
            // the list lengths. Each pass either inserts nulls or falls back to P1, which pushes
            // the mismatched elements down one row.
            while(!isAligned(row, matrix)){

                //Put a null somewhere
                alignRow(row, matrix);

                // Adjust element list sizes
                matrix = adjustSizes(matrix);
                // All-null rows made by shifting are removed at once so later span and position
                // checks do not count them.
                cleanMatrix(matrix);
            }
        }

        // One more cleanup in case the last pass left an all-null row behind.
        cleanMatrix(matrix);

        // Build the aligned vector from the aligned matrix and return it.
        List<T> result = getAlignedVector(matrix);

        return result;
    }

    /***
     *  Calculates the maximum number of different elements that lay between any two consecutive occurrences of
     *  an element for each element in the matrix
     * @param matrix
     * @param <T>
     * @return
     */
    private static <T> Map<T, Integer> calculateSpans(List<List<T>> matrix){
        // Spans are keyed by equals/hashCode, so equal elements in different lists share one
        // entry.
        Map<T, Integer> result = new HashMap<T, Integer>();

        for(int list = 0; list < matrix.size(); list++){
            for(int row = 0; row < matrix.get(list).size(); row++) {
                T currentElement = matrix.get(list).get(row);

                if(currentElement != null && !result.containsKey(currentElement)) {
                      // getSpan walks the whole matrix, so this runs once per distinct non-null
                      // element.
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
     * @param <T>
     */
    private static <T> void alignRow (int row, List<List<T>> matrix){
        // Spans are worked out again on every call because the matrix changed since the last pass.
        Map<T, Integer> spanMap = calculateSpans(matrix);

        boolean R1 = false;
        boolean R2 = false;

        // Try to apply rule R1
        for(int column = 0; column < matrix.size() && !R1; column++) {
            T element = matrix.get(column).get(row);
            int rup =  getRup(row, matrix,matrix.get(column), element);
            // R1: if the nearest earlier occurrence (rup) is closer than the element's span, the
            // element is held back one row. Example: rup 2, row 4, span 3 gives 2 < 3, so it
            // shifts. An element that never appears above has rup 0, so the test becomes row <
            // span.
            if(element != null && (row - rup) < spanMap.get(element)) {
                R1 = true;

                // Only the first column that meets R1 is shifted; the loop stops once R1 is set.
                matrix = shift(matrix, row, column, 1);
            }
        }

        // Try to apply rule R2 only if R1 wasn't applied
        if(!R1) {
            int minRDown = Integer.MAX_VALUE;
            T minRDownElement = null;
            int minDownColumn = Integer.MAX_VALUE;
            Map<T, Integer> rDownMap = new HashMap<T, Integer>();
            Set<T> discard = new HashSet<T>();

            // Try to apply rule R2
            for (int column = 0; column < matrix.size(); column++) {
                T currentElement = matrix.get(column).get(row);

                if(currentElement != null) {
                    int rDown = getRDown(row, matrix, matrix.get(column), currentElement);

                    // An element with no later occurrence in another list (rDown 0) is discarded.
                    // Once discarded, its later copies in this row stay discarded as well.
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
                // The length pushes the element down to its nearest later occurrence. Example: row
                // 2 and rDown 5 insert 3 nulls.
                int length = minRDown - row;
                matrix =  shift(matrix, row, minDownColumn, length);
            }
        }

        if(!R1 && !R2) {
            // P1Column starts at 0 so that column 0's element is the default when no span-0
            // element exists and column 0 is non-null.
            int P1Column = 0;

            // Apply rule P1
            // Choose an element whose span is 0, or else the first non-null element of the row.
            boolean found = false;
            for(int column = 0; column < matrix.size() && !found; column++){
                T currentElement = matrix.get(column).get(row);

                // getSpan returns 0 for null, so the null check that follows is what keeps null
                // cells from being chosen.
                int spans = getSpan(currentElement, matrix);
                if(spans == 0 && currentElement != null){
                    found = true;
                    P1Column = column;
                }
            }

            // The fallback runs only if column 0 is null at this row. Otherwise column 0 already
            // serves as the fallback.
            if(!found && matrix.get(P1Column).get(row) == null){
                for(int column = 0; column < matrix.size() && !found; column++){
                    T currentElement = matrix.get(column).get(row);

                    if(currentElement != null){
                        P1Column = column;
                        found = true;
                    }
                }
            }

            T element = matrix.get(P1Column).get(row);

            for(int column = 0; column < matrix.size(); column++){
                // Every non-null element that differs from the chosen one is pushed down a row.
                // This always makes the row aligned, so the loop in Align ends.
                if(!(matrix.get(column).get(row) == null) && !matrix.get(column).get(row).equals(element)){
                    matrix.get(column).add(row, null);
                }
            }

        }
    }

    /***
     * Returns the previous occurrence (f) of the element. If the Element was not present before the current
     * position, returns 0.
     * @param row
     * @param matrix
     * @param elementsList
     * @param element
     * @param <T>
     * @return
     */
    private static <T> int getRup(int row, List<List<T>> matrix, List<T> elementsList, T element){
        int result = 0;
        // For each element list in the matrix
        for(int list = 0; list < matrix.size(); list++){
            List<T> currentMatrixList = matrix.get(list);

                // Check it for elements in the rows above the current one
                for(int i = row - 1; i >= 0; i--){
                    T currentElement = currentMatrixList.get(i);

                    // Keeps the largest index above row that holds an equal element in any list.
                    // The list passed in is included, and index 0 can never be reported, since 0
                    // means none.
                    if(currentElement != null && currentElement.equals(element) && (result == 0 || result < i)){
                        result = i;
                    }
                }
        }

        return result;
    }

    /***
     * Returns the most immediate next occurrence (n) of the element. If the element does not occur
     * after row then return 0.
     * @param row
     * @param matrix
     * @param elementsList
     * @param element
     * @param <T>
     * @return
     */
    private static <T> int getRDown(int row, List<List<T>> matrix, List<T> elementsList, T element){
        int result = 0;

        // For each element list in the matrix
        for(int list = 0; list < matrix.size(); list++){
            List<T> currentMatrixList = matrix.get(list);

            // Skip the list the element comes from
            if(currentMatrixList != elementsList){

                // Reads past row in lists of any length; adjustSizes keeps all lengths equal
                // before this call.
                for(int i = row + 1; i < currentMatrixList.size(); i++){
                    T currentElement = currentMatrixList.get(i);

                    // Keeps the smallest index after row among the other lists only; 0 means no
                    // later occurrence.
                    if(currentElement != null && currentElement.equals(element) && (result == 0 || result > i) ){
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
    private static <T> int getSpan(T element, List<List<T>> matrix){
        int result = 0;
        int maxSize = 0;
        int currentDistance = 0;

        if(element != null) {
            for (List<T> currentList : matrix) {

                // contains uses equals, so lists without the element are skipped before the
                // quadratic scan.
                if (currentList.contains(element)) {

                    for (int i = 0; i < currentList.size(); i++) {

                        if(currentList.get(i) != null && currentList.get(i).equals(element)) {
                            for (int j = i + 1; j < currentList.size(); j++) {

                                if (currentList.get(i).equals(currentList.get(j))) {

                                    // Count the number of different elements between positions i and j
                                    HashSet<T> sep = new HashSet<T>(currentList.subList(i, j));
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

        // This overwrites the -1 set for null, so null always yields 0, as the Javadoc states.
        result = maxSize;
        return result;
    }

    /***
     * Verifies if all the elements in a given row are aligned or not
     * @param row
     * @param matrix
     * @param <T>
     * @return true if all the elements in the row are aligned, false otherwise.
     */
    private static <T> boolean isAligned(int row, List<List<T>> matrix){
        boolean result = true;
        T ant = null;
        for(int i = 0; i < matrix.size() && result; i++){
            if(matrix.get(i).size() > row) {
                if (ant == null) {
                    // ant is reset from each list while it stays null, so leading null cells are
                    // skipped. Null cells never count as a mismatch.
                    ant = matrix.get(i).get(row);
                } else {
                    if (ant != null && matrix.get(i).get(row) != null && !matrix.get(i).get(row).equals(ant)) {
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
    private static <T> List<List<T>> adjustSizes(List<List<T>> matrix){
        int maxSize = 0;

        // Find the longest vector's length
        for(int list = 0; list < matrix.size(); list++){
            for(int row = 0; row < matrix.get(list).size(); row++){
                // The inner loop only repeats the same length check; empty lists contribute
                // nothing.
                if(maxSize < matrix.get(list).size()){
                    maxSize = matrix.get(list).size();
                }
            }
        }


        // Adjust all other vector's sizes so
        // they match the size of the longest vector
        // in the matrix.
        for(List<T> currentList : matrix){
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
     * @param <T>
     * @return
     */
    private static <T> List<List<T>> cleanMatrix(List<List<T>> matrix){

        List<Integer> toDelete = new ArrayList<Integer>();
        boolean nullRow;

        // Assumes every list is as long as list 0, which adjustSizes ensures.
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

            // Indices were collected in ascending order before any removal, so each one moves down
            // by the number already removed.
            int rowToDel = toDelete.get(rowToDelete) - deleted;
            for (List<T> currentList : matrix) {
                // The int argument selects remove(int index), not remove(Object).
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
     * @param <T>
     */
    private static <T> List<List<T>> shift(List<List<T>> matrix, int row, int column, int length){
        T element = matrix.get(column).get(row);

        List<Integer> ColumnsToShift = new ArrayList<Integer>();

        for(int i = 0; i < matrix.size(); i++){
            // Every list holding an equal element at this row is shifted, so those elements stay
            // together in one row.
            if(matrix.get(i).get(row) != null && matrix.get(i).get(row).equals(element)){
                ColumnsToShift.add(i);
            }
        }

        for(int i = 0; i < ColumnsToShift.size(); i++){
            List<T> toShift = matrix.get(ColumnsToShift.get(i));

            for(int j = 0; j < length; j++) {
                // Inserting at row + j pushes the element and everything below it down by length.
                toShift.add(row + j, null);
            }
        }

        // Adjust element list sizes
        matrix = adjustSizes(matrix);

        return matrix;
    }

    /***
     * Builds the aligned vector using the elements in the aligned matrix. Basically what it does is select one element
     * from each row in the matrix and add it to the aligned vector.
     * @param matrix
     * @param <T>
     * @return
     */
    private static <T> List<T> getAlignedVector(List<List<T>> matrix){
        List<T> result = new ArrayList<T>();

        for(int row = 0; row < matrix.get(0).size(); row++){
            boolean found = false;

            // Takes the first non-null element of the row. A row with no non-null element adds
            // nothing, though cleanMatrix has already removed such rows.
            for(int col = 0; col < matrix.size() && !found; col++){
                T currentElement = matrix.get(col).get(row);

                if(currentElement != null){
                    found = true;
                    result.add(currentElement);
                }
            }
        }

        return result;
    }
}
