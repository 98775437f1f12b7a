package tdg.cedar.utilities;

import gnu.regexp.RE;
import gnu.regexp.UncheckedRE;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;

/**
 * 
 * Class to carry out operations on a file collection. It is generally reads or writes
 * text files with a standard format.
 * 
 * Whilst it can read UTF encoded, it assumes all text is UTF-8 and will produce UTF-8.   
 */

public class UTF8FileUtil 
{
	
	/**
	 * 
	 * Reads all of a file with given filename assuming the file is in UTF8. Returns the resulting
	 * string.
	 * 
	 * @param location the location of the file in terms of a java.net.URI.
	 * @return the result of the file as a string.
	 * @precondition location != NULL
	 * @throws IOException
	 */
	public static String readFile(URI location) throws IOException
	{
		File file = FileUtils.toFile(location.toURL());
		
	  byte[] bytes = FileUtils.readFileToByteArray(file);
	  String result;
	  
	  // skip the UTF-8 byte order mark if present
	  if (bytes.length >= 3 && bytes[0] == (byte)0xef && bytes[1] == (byte)0xbb && bytes[2] == (byte)0xbf)
	  {
	  	// The three-byte UTF-8 mark is dropped before decoding so it does not appear as a leading
	  	// character.
	  	result = new String(bytes,3,bytes.length-3,"utf-8");
	  }
	  else
	  {
	  	result = new String(bytes,"utf-8");
	  }
	  
	  return result;
	}

		
	/**
	 * Reads all of a HTML file with given filename assuming the file is in UTF8. The contents
	 * of the file are then stripped and simplified appropriately. Returns the resulting
	 * string.
	 * 
	 * @param location the location of the file in terms of a java.net.URI.
	 * @return the result of the file as a string.
	 * @precondition location != NULL
	 * @throws IOException
	 */

	public static String readStrippedHTML(URI location) throws IOException
	{
		String contents;
		String contents2;
		String contents3;
		String contents4;
		String contents5;
		String contents6;
		String result;
		
		contents = readFile(location);
	  
	  // Whitespace is normalised before the comment, script and style rules, whose patterns assume
	  // single spaces and "\r\n" line breaks.
	  contents2 = spaceRE.substituteAll(contents," ");
	  contents3 = newlineRE.substituteAll(contents2,"\r\n");
	  contents4 = remarkRE.substituteAll(contents3,"<!-- -->");
	  contents5 = scriptRE.substituteAll(contents4,"<script></script>");
	  contents6 = styleRE.substituteAll(contents5,"<style></style>");
	  // Tag rewriting strips attributes from every tag except anchors and images, which the
	  // negative lookahead leaves for the next two rules to reduce to their href or src attribute.
	  result = tagRE.substituteAll(contents6,"<$1>");
	  result = anchorRE.substituteAll(result,"<$1 $3=$4$7>");
	  result = imageRE.substituteAll(result,"<$1 $3=$4$7>");
	  
	  return result;
	}
	
	// these are some regular expression objects to slim the contents of a HTML
	// page.
	private static RE spaceRE = new UncheckedRE("[\\ \\t]+");
	/**
	 * Any mix of CRLF, LFCR, CR or LF runs becomes one "\r\n", so blank lines are also collapsed.
	 */
	private static RE newlineRE = new UncheckedRE("(\\r\\n)+|(\\n\\r)+|\\r+|\\n+");
	private static RE remarkRE = new UncheckedRE("<!--(.|\n)*?-->");
	private static RE scriptRE = new UncheckedRE("<[Ss][Cc][Rr][Ii][Pp][Tt][\\ \\t\\n>](.|\n)*?</[Ss][Cc][Rr][Ii][Pp][Tt]>");
	private static RE styleRE = new UncheckedRE("<[Ss][Tt][Yy][Ll][Ee][\\ \\t\\n>](.|\n)*?</[Ss][Tt][Yy][Ll][Ee]>");
	private static RE tagRE = new UncheckedRE("<(?![Aa][\\ \\t\\n]|[Ii][Mm][Gg][\\ \\t\\n])([/?]?[a-zA-Z0-9]+)(([^\"'>]|\"([^\"]|\\\")*?\"|'([^']|\\')*?')*?)(/?)>");
	private static RE anchorRE = new UncheckedRE("<([Aa])[\\ \\t\\n][^>]*?(([Hh][Rr][Ee][Ff])[\\ \\t\\n]*=[\\ \\t\\n]*([^\\ \\t\\n>]+|\"([^\"]|\\\")*?\"|'([^']|\\')*?'))[^>]*?(/?)>");
	private static RE imageRE = new UncheckedRE("<([Ii][Mm][Gg])[\\ \\t\\n][^>]*?(([Ss][Rr][Cc])[\\ \\t\\n]*=[\\ \\t\\n]*([^\\ \\t\\n>]+|\"([^\"]|\\\")*?\"|'([^']|\\')*?'))[^>]*?(/?)>");
	
	/**
	 * Writes all the contents of a text file with a given filename assuming the file is in UTF-8. 
	 * 
	 * @param location the URI to write to.
	 * @param contents the actual contents of the file.
	 * @precondition contents != NULL
	 * @precondition location != NULL
	 * @throws IOException
	 */
	public static void writeFile(URI location, String contents) throws IOException
	{
		// could get some utf validation in here.
		byte[] contentsAsBytes = contents.getBytes(Charset.forName("UTF-8"));
		
		// Three extra bytes hold the UTF-8 byte order mark written in front of the content;
		// readFile strips it again.
		ByteBuffer thisFileContents = ByteBuffer.allocate(contentsAsBytes.length + 3);
		thisFileContents.put((byte)0xef);
		thisFileContents.put((byte)0xbb);
		thisFileContents.put((byte)0xbf);
		thisFileContents.put(contentsAsBytes);

		File file = FileUtils.toFile(location.toURL());

		FileUtils.writeByteArrayToFile(file,thisFileContents.array());
		thisFileContents.clear();
	}
	
}
