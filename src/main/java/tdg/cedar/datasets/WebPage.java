package tdg.cedar.datasets;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import tdg.cedar.utilities.UTF8FileUtil;

/**
 * Is an abstraction of web page or document.
 */
public class WebPage {

	protected String text;
	protected URI uri;
	protected URI cachedURI;
	private File asFile;

	/**
	 * Create a new WebPage object from web and cache URI.
	 * 
	 * @param webURI
	 *            object pointer of this web page. It can be a web URI.
	 * @param cachedURI
	 *            cache object pointer of this web page. It commonly is a file URI.
	 */
	public WebPage(URI webURI, URI cachedURI) {
		this.uri = webURI;
		this.cachedURI = cachedURI;
		// Only a URI with the "file" scheme is accepted here.
		this.asFile = new File(cachedURI);
	}

	/**
	 * Get web URI.
	 * 
	 * @return the web uri
	 */
	public URI getUri() {
		return uri;
	}

	/**
	 * Set web URI.
	 * 
	 * @param uri
	 *            the new web uri
	 */
	public void setUri(URI uri) {
		this.uri = uri;
	}

	/**
	 * Get cached URI.
	 * 
	 * @return the cached uri
	 */
	public URI getCachedURI() {
		return cachedURI;
	}

	/**
	 * Set cached URI.
	 * 
	 * @param cachedURI
	 *            the new cached uri
	 */
	public void setCachedURI(URI cachedURI) {
		this.cachedURI = cachedURI;
		this.asFile = new File(cachedURI);
		this.text = null;
	}

	/**
	 * Get text object pointed by cached URI.
	 * 
	 * @return text object pointed by cached URI.
	 * @throws IOException
	 *             It can happens when an error occurs reading cached object.
	 */
	public String getText() throws IOException {

		// The text is read once and then cached until the cached URI changes.
		if (text == null) {
			URI uri = URI.create(cachedURI.toASCIIString());
			text = UTF8FileUtil.readFile(uri);
		}
		return text;
	}
	
	/**
	 * Get a String object with web page representation.
	 * 
	 * @return A String object with web page representation.
	 */
	@Override
	public String toString(){
		 StringBuffer result = new StringBuffer("[URI:").append(uri).append("] cachedURI: [");
		 result.append(cachedURI.toASCIIString()).append("]");
		 
		 return result.toString();
	}

	public File asFile() {
		return asFile;
	}

}
