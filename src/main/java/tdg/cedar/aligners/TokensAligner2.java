/*
 * Aligns several token sequences, held as columns of a matrix indexed by row, so that tokens of
 * the same class share a row, and returns one TokenClass per row. Align pads the columns with
 * nulls, then repeatedly calls alignRow on each misaligned row, repadding with adjustSizes and
 * removing all-null rows with cleanMatrix after each step. alignRow first looks for an identical
 * token further down, then for one of the same class, and only then pushes a token down by a
 * single row. The caller's lists are mutated in place and must allow add and remove; an empty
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

public class TokensAligner2 {

	public static List<TokenClass> Align(List<List<Token>> matrix) {
	    
	    matrix = adjustSizes(matrix);

	    // The row count is reread on every pass because shifting inserts nulls and can lengthen
	    // the columns.
	    for( int row = 0; row < matrix.get(0).size(); row++ ) {
	    	while ( !isAligned( row, matrix ) ) {
	    		// Prints progress to standard output on each alignment step.
	    		System.out.println( "row" + row + "/" + matrix.get( 0 ).size() );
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
	 * Chooses, among the non-null tokens in this row, the one with the nearest match below in
	 * another column, and inserts nulls above it so it lands on the matching row. Example: A=[x,y]
	 * and B=[y]; y in B matches A at row 1, so B becomes [null,y]. minDownColumn is read only once
	 * a token has been chosen, so its initial value is never used.
	 */
	private static void alignRow( int row, List<List<Token>> matrix ) {
		int minRDown = Integer.MAX_VALUE;
		Token minRDownElement = null;
		int minDownColumn = Integer.MAX_VALUE;
		Map<Token, Integer> rDownMap = new HashMap<Token, Integer>();
		Set<Token> discard = new HashSet<Token>();
		
		for (int column = 0; column < matrix.size(); column++) {
			Token currentElement
				= matrix.get( column ).get( row );
				
			if ( currentElement != null ) {
				int rDown = getRDownSameToken( row, matrix, matrix.get( column ), currentElement );
				// A token with no match is discarded, and an equal token met in a later column is
				// then skipped even if it would match.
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
			// No identical token further down: fall back to tokens of the same class. The first
			// pass discarded every token, so the discards start afresh
			discard.clear();
			for (int column = 0; column < matrix.size(); column++) {
				Token currentElement
				= matrix.get( column ).get( row );
				if ( currentElement != null ) {
					int rDown = getRDownSameClass( row, matrix, matrix.get( column ), currentElement );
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
			// A same-class match exists: push that token down to the matching row, at least one
			// row since the search starts at row + 1.
			if ( minRDownElement != null ) {
				int length = minRDown - row;
				matrix = shift( matrix, row, minDownColumn, length );
				return;
			}
			// Neither pass found a match: push the first non-null token down by one row, so that
			// each misaligned pass still changes the matrix.
			for (int column = 0; column < matrix.size(); column++) {
				if ( matrix.get( column ).get( row ) != null ) {
					shift( matrix, row, column, 1 );
					return;
				}
			}

			
			return;
		}

		
		int length = minRDown - row;
		matrix = shift( matrix, row, minDownColumn, length );
		
	}
	


	/**
	 * Returns the smallest row index after row at which any other column holds a token of
	 * element's class, or -1. Lists are compared by identity, so only element's own column is
	 * skipped.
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
	 * Like getRDownSameClass, but it requires a token equal to element.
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
	 * never make a row misaligned.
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
		
		// Finds the longest column; padding the others to that length keeps every row index valid
		// in every column.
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
		// Deletion goes in ascending order, and each removal shifts later rows up, so deleted is
		// subtracted. For example, null rows 1 and 3 are removed at indices 1 and then 2.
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
	 * Inserts length nulls at row in every column whose token there equals the chosen one, so
	 * identical tokens move down together, then pads the remaining columns.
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
	 * Checks texts rather than classes against the first non-null token in the row, ignoring null
	 * cells.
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
	 * If every non-null token in the row has the same text, the row becomes a new Literal class
	 * built from that token; otherwise the first non-null token's class is used. The loops exit
	 * one past the found column, hence col - 1.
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
