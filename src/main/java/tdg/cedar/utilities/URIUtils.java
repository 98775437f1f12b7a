package tdg.cedar.utilities;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * <p>
 * URI manipulation utilities.
 * 
 * <p>
 * This class performs several functions which manipulate URIs, these utilities
 * allow the system to break down complex file names, keeping only the essential
 * information required by the system.
 * 
 * 
 */
public class URIUtils
{
	/**
	 * <P>
	 * Change a URI extension.
	 * 
	 * <P>
	 * Change the extension of a URI, replacing it with the new one.
	 * 
	 * @param uri
	 *          URI to act upon.
	 * @param newExtension
	 *          requested extension, without its dot, such as <TT>dat</TT>.
	 * @return the URI with the new extension.
	 * @throws URISyntaxException
	 * @precondition uri != null
	 * @precondition newExtension != null && !newExtension.isEmpty()
	 */
	public static URI changeExtension(URI uri, String newExtension)
			throws URISyntaxException
	{
		assert uri != null;
		assert newExtension != null && !newExtension.isEmpty();

		URI result;
		StringBuffer path = new StringBuffer();

		path.append(uri.toASCIIString());

		// Only a dot after the last slash starts the extension, so a name without one keeps a
		// dotted directory or host whole.
		int index = path.lastIndexOf(".");

		if (index > path.lastIndexOf("/"))
		{
			path.setLength(index);
		}

		path.append('.').append(newExtension);

		result = new URI(path.toString());

		return result;
	}

	/**
	 * Get the full filename from a URI.
	 * 
	 * Returns the full file name of a URI path without path information,
	 * including all extensions.
	 * 
	 * @param uri
	 *          URI to use.
	 * @return file name.
	 * 
	 * @precondition uri != null
	 */
	public static String getFileName(URI uri)
	{
		assert uri != null;

		StringBuffer result = new StringBuffer();

		result.append(uri.toASCIIString());

		int slashIndex = result.lastIndexOf("/");
		int backslashIndex = result.lastIndexOf("\\");

		// Whichever separator comes later wins, so both "/" and "\" paths work; with neither the
		// whole string is returned.
		int index = slashIndex > backslashIndex ? slashIndex : backslashIndex;

		if (index != -1)
		{
			result.replace(0, index + 1, "");
		}

		return result.toString();
	}
	
	public static String getPath(URI uri)
	{
		assert uri != null;

		StringBuffer result = new StringBuffer();

		result.append(uri.toASCIIString());

		int slashIndex = result.lastIndexOf("/");
		int backslashIndex = result.lastIndexOf("\\");

		int index = slashIndex > backslashIndex ? slashIndex : backslashIndex;

		if (index != -1)
		{
			// Removes from the last separator on, so the result has no trailing slash; with no
			// separator the full string is returned.
			result.replace(index, result.length(), "");
		}

		return result.toString();
	}
	
	public static URI createURI(String path, String fileName) throws URISyntaxException
	{
		assert path != null;
		assert fileName != null && !fileName.isEmpty();
		
		// A forward slash joins the parts, and File.toURI makes the result absolute against the
		// working directory.
		File file = new File(String.format("%s/%s",path,fileName));
		return file.toURI();
	}
}
