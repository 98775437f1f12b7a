package tdg.cedar.utilities;

/**
 * <P>
 * String pre-cleaning utility.
 * 
 * <P>
 * This class performs two functions:
 * <p>
 * Firstly the class <strong>removes any markup within a string</strong> in most
 * cases the markup:
 * 
 * <p>
 * <TT>
 *  &lt;tag&gt; 
 * </TT>
 * 
 * <p>
 * iscompletely removed however, in the cases of anchors and image tags their
 * contents are extracted and placed within whitespace (see below for more
 * detail).
 * 
 * <p>
 * Secondly, it <strong>standardises the whitespace</strong>, within a text
 * sample. In that all <em>whitespace characters</em> are replaced with the
 * space within the results.
 * 
 */
public class StringCleaner
{
	/**
	 * Cleans the string.
	 * 
	 * @param s
	 *          A string to clean.
	 * @return cleaned string.
	 */
	public static String cleanString(String s)
	{
		String result = s;

		// Anchors and images keep their quoted target surrounded by spaces; they must be replaced
		// before the generic tag rule removes them entirely.
		result = result.replaceAll(
		    "<[Aa][ \\t\\v\\n\\r\\f]+[Hh][Rr][Ee][Ff]=\"(.*?)\"[/]?>", " $1 ");
		result = result.replaceAll(
		    "<[Ii][Mm][Gg][ \\t\\v\\n\\r\\f]+[Ss][Rr][Cc]=\"(.*?)\"[/]?>", " $1 ");
		result = result.replaceAll("<.*?>", " ");
		// Runs of whitespace, including those left by removed tags, collapse to one space.
		result = result.replaceAll("[ \\t\\v\\n\\r\\f]+", " ");
		result = result.replaceAll("&amp;", "&");
		// Input that was only markup or whitespace becomes empty rather than a single space.
		if (result.equals(" ")) result = "";

		return result;
	}

}
