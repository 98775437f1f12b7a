package tdg.cedar.datasets;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Persistence utilities for web pages.
 */
public class WebPagePersistence {

	/**
	 * Downloads a page to a dataset.
	 * 
	 * @param webPageURI
	 *            Url of web page to be downloaded.
	 * @param datasetFolderPath
	 *            Path to the folder containing the dataset.
	 * @return A new WebPage object containing this web page as attribute.
	 * @throws IOException
	 *             It can happens when an error occurs creating web page folder or
	 *             copying the downloaded file.
	 */
	public static WebPage downloadWebPage(URI webPageURI, URI datasetFolderPath) throws IOException {
		// A random UUID folder name keeps each downloaded page in its own folder inside the
		// dataset, next to where its "index.owl" will go.
		String id = UUID.randomUUID().toString();
		File datasetFile = new File(datasetFolderPath);
		File cachedFile = new File(datasetFile, id + "/index.html");
		// The copy creates the UUID folder as needed and overwrites any existing file.
		FileUtils.copyURLToFile(webPageURI.toURL(), cachedFile);
		WebPage result = new WebPage(webPageURI, cachedFile.toURI());
		return result;
	}

	/**
	 * Loads a page from a directory.
	 * 
	 * @param localwebPageURI
	 *            Uri to the local HTML file.
	 * @param webURI
	 *            Uri of the HTML file before being downloaded.
	 * @return A new WebPage object containing this web page as attribute.
	 * @throws MalformedURLException
	 */
	public static WebPage loadWebPage(URI localwebPageURI, URI webURI) throws MalformedURLException {
		File webpage = FileUtils.toFile(localwebPageURI.toURL());
		// The existence check only runs with assertions enabled; otherwise a missing file goes
		// unnoticed until its text is read.
		assert (webpage.exists()) : "Web page can't be found at: " + localwebPageURI;
		// Note the argument order: the web URI is the second parameter but the first argument of
		// the WebPage constructor.
		WebPage result = new WebPage(webURI, localwebPageURI);
		return result;
	}
}
