/*
 * Aligns several token sequences so that tokens of the same class end up in the same row, and
 * returns one TokenClass per resulting row. Each inner list is one sequence, treated as a column
 * of the matrix and indexed by row. Align pads all columns to equal length with nulls and then
 * walks the rows. While a row holds tokens of differing classes, alignRow pushes some tokens down
 * by inserting nulls through shift; adjustSizes then repads and cleanMatrix drops rows that became
 * null everywhere. The caller's lists are edited in place, so they must be mutable, and an empty
 * matrix fails at matrix.get(0).
 */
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

public class TokensAligner1 {

	public static List<TokenClass> Align(List<List<Token>> matrix) {
	    
	    matrix = adjustSizes(matrix);

	    // The bound is reread on each pass because shifting can lengthen the columns. Example:
	    // A=[x,y] and B=[y], with x and y of different classes; row 0 is misaligned, y is found at
	    // row 1 of A, so B becomes [null,y] and row 0 is then aligned.
	    for( int row = 0; row < matrix.get(0).size(); row++ ) {
	    	while ( !isAligned( row, matrix ) ) {
	    		alignRow( row, matrix );
	    		matrix = adjustSizes( matrix );
	    		cleanMatrix( matrix );
	    	
	    	}
	    }
        
        cleanMatrix( matrix );
        List<TokenClass> result;
        result = getAlignedVector( matrix );
		return result;
	}   
	
	/**
	 * Among the non-null tokens in this row, picks the one whose equal token (or, failing that,
	 * same-class token) appears nearest below in another column, and pushes it down to that row. A
	 * token with no match is discarded, and an equal token met later in the row is then skipped as
	 * well. If nothing matches, the first non-null token in the row is pushed down by one.
	 */
	private static void alignRow( int row, List<List<Token>> matrix ) {
		int minRDown = Integer.MAX_VALUE;
		Token minRDownElement = null;
		int minDownColumn = 0;
		Map<Token, Integer> rDownMap = new HashMap<Token, Integer>();
		Set<Token> discard = new HashSet<Token>();
		
		for (int column = 0; column < matrix.size(); column++) {
			Token currentElement
				= matrix.get( column ).get( row );
				
			if ( currentElement != null ) {
				int rDown = getRDownSameToken( row, matrix, matrix.get( column ), currentElement );
				if ( rDown == -1 ) {
					rDown = getRDownSameClass( row, matrix, matrix.get( column ), currentElement );
				}
				if ( rDown != -1 && !discard.contains( currentElement ) ) {
					rDownMap.put( currentElement, rDown );
					if ( rDown < minRDown ) {
						minRDown = rDown;
						minRDownElement = currentElement;
						minDownColumn = column;
					}
				}
				else {
					discard.add( currentElement );
				}
				
			}
		
		}
		
		if ( minRDownElement == null ) {
			for (int column = 0; column < matrix.size(); column++) {
				if ( matrix.get( column ).get( row ) != null ) {
					shift( matrix, row, column, 1 );
					return;
				}
			}

			
			return;
		}

		
		// Number of nulls to insert so the chosen token lands on the matching row; the searches
		// start at row + 1, so this is at least one.
		int length = minRDown - row;
		matrix = shift( matrix, row, minDownColumn, length );
		
	}
	


	/**
	 * Returns the smallest row index after row at which any other column holds a token of
	 * element's class, or -1 when none does. Columns are compared by identity, so only element's
	 * own list is skipped.
	 */
	private static int getRDownSameClass(int row, List<List<Token>> matrix, List<Token> elementsList, Token element) {
		int result = -1;
		
		for(int list = 0; list < matrix.size(); list++ ) {
			List<Token> currentMatrixList = matrix.get( list );
			if (currentMatrixList != elementsList ) {
				for( int i = row + 1; i < currentMatrixList.size() ; i++ ) {
					Token currentElement = currentMatrixList.get( i );
					if( currentElement != null && 
					 currentElement.getTokenClass().equals( element.getTokenClass() )	&& (result == -1 || result > i) ) {
							result = i;
						}
					}
				}
			}
			
		return result;
	}

	/**
	 * Same search as getRDownSameClass, but it requires a token equal to element rather than one
	 * of the same class.
	 */
	private static int getRDownSameToken(int row, List<List<Token>> matrix, List<Token> elementsList, Token element) {
		int result = -1;
		
		for(int list = 0; list < matrix.size(); list++ ) {
			List<Token> currentMatrixList = matrix.get( list );
			if (currentMatrixList != elementsList ) {
				for( int i = row + 1; i < currentMatrixList.size() ; i++ ) {
					Token currentElement = currentMatrixList.get( i );
					if( currentElement != null && currentElement.equals( element ) && (result == -1 || result > i) ) {
						result = i;
					}
				}
			}
			
		}
		return result;
	}

	/**
	 * True when every non-null token in the row has the class of the first non-null one; nulls
	 * never break alignment.
	 */
	private static boolean isAligned( int row, List<List<Token>> matrix ) {
		boolean result = true;
		Token ant = null;
		
		for (int i = 0; i < matrix.size() && result; i++) {
			if ( matrix.get(i).size() > row ) {
			    if ( ant == null) {
			        ant = matrix.get( i ).get( row );
			    }
			    else if ( ant != null && matrix.get( i ).get( row ) != null && 
			            !matrix.get( i ).get( row ).getTokenClass().equals( ant.getTokenClass() ) ) {
			        result = false;
			    }
			}
		}
		
		return result;
	}
	
	/**
	 * Fills with nulls all the lists in the matrix so they have the same length.
	 * @param matrix the matrix to be adjusted
	 */
	private static List<List<Token>> adjustSizes( List<List<Token>> matrix )
	{
		int maxSize = 0;
		
		// The inner loop runs only for non-empty columns, so a matrix of empty columns leaves
		// maxSize at 0 and nothing is padded.
		for(int list = 0; list < matrix.size(); list++ ) {
			for(int row = 0; row < matrix.get( list ).size(); row++ ) {
			    if ( maxSize < matrix.get( list ).size() )
			        maxSize = matrix.get( list ).size();
			}
		}
		
		for( List<Token> currentList: matrix ) {
			if ( currentList.size() < maxSize ) {
				int currentSize = currentList.size();
				for ( int i = 0; i < maxSize - currentSize; i++ ) {
					currentList.add( null );
				}
			}
		}
		
		return matrix;
	}

	/**
	 * Removes the rows that are null in every list of the matrix.
	 * @param matrix the matrix to be cleaned
	 */
	private static List<List<Token>> cleanMatrix( List<List<Token>> matrix ) {
		List<Integer> toDelete = new ArrayList<Integer>();
		for (int row = 0; row < matrix.get( 0 ).size(); row++) {
			boolean nullRow = true;
			for (int list = 0; list < matrix.size() && nullRow; list++) {
				if( matrix.get( list ).get( row ) != null) {
					nullRow = false;
				}
			}
			if ( nullRow == true ) {
				toDelete.add( row );
			}
		}
		// Rows are removed in ascending order, so each removal moves later rows up by one, and
		// subtracting deleted compensates for this. For example, null rows 1 and 3 are removed as
		// 1 and then 2.
		int deleted = 0;
		for( int rowToDelete = 0; rowToDelete < toDelete.size(); rowToDelete++) {
			int rowToDel = toDelete.get( rowToDelete ) - deleted;
			for(List<Token> currentList: matrix) {
				currentList.remove( rowToDel );
			}
			deleted++;
		}
		
		return matrix;
	}

	
	/**
	 * Inserts length nulls at row in every column whose token there equals the one in column, so
	 * equal tokens move down together, then pads the other columns to the new length.
	 */
	private static List<List<Token>> shift(List<List<Token>> matrix,
			int row, int column, int length) {
		Token element = matrix.get( column ).get( row );
		List<Integer> ColumnsToShift = new ArrayList<Integer>();
		
		
		for (int i = 0; i < matrix.size(); i++) {
			if (matrix.get( i ).get( row ) != null && matrix.get( i ).get( row ).equals( element ) ) {
				ColumnsToShift.add( i );
			}
		}
		
		for (int i = 0; i < ColumnsToShift.size(); i++) {
			List<Token> toShift = matrix.get( ColumnsToShift.get( i ) );
			for (int j = 0; j < length; j++) {
				toShift.add( row + j, null );
			}
		}
		
		return adjustSizes( matrix );
	}

	private static List<TokenClass> getAlignedVector( List<List<Token>> matrix ) {
	    List<TokenClass> result = new ArrayList<TokenClass>();
	    TokenClass rowResult;
	    
	    
	    for( int row = 0; row < matrix.get(0).size(); row++ ) {
	    	rowResult = getTokenClassForRow( matrix, row );
	    	result.add( rowResult );
	    }
		return result;
	}

	/**
	 * Compares texts, not classes, against the first non-null token in the row; null cells are
	 * ignored.
	 */
	private static boolean equalRow(List<List<Token>> matrix, int row) {
		Token ant = null;
		Token current;
		boolean result = true;
		
		for (int i = 0; i < matrix.size() && result; i++) {
			current = matrix.get( i ).get( row );
			if ( ant == null) {
		        ant = current;
			}
			else if ( ant != null && current != null && 
			    !ant.getText().equals( current.getText() ) ) {
			    
			    result = false;
			}
		}
	
		return result;
	}

	
	/**
	 * When all non-null tokens in the row share one text, returns a new Literal class built from
	 * that token; otherwise it returns the class of the first non-null token. The search loops
	 * stop one past the found column, hence col - 1. cleanMatrix has already removed rows with no
	 * token at all.
	 */
	private static TokenClass getTokenClassForRow(List<List<Token>> matrix,
			int row) {
		TokenClass result;
		int col;
		
		if (equalRow(matrix, row)) {
			boolean found = false;
						
			for (col = 0; col < matrix.size() && !found; col++) {
				if (matrix.get( col ).get( row ) != null) {
			    	found = true;
				}
							
			}
			
		    result = new TokenClass( "Literal", Tokeniser.ANYTHING, matrix.get( col - 1 ).get( row ).getAsLiteral() );
		    
		}
		else {
			boolean found = false;
			
			for (col = 0; col < matrix.size() && !found; col++) {
					if (matrix.get( col ).get( row ) != null) {
				    	found = true;
				    }
			}
				result = matrix.get( col - 1 ).get( row ).getTokenClass();
		}
		
		return result;
	}



}
