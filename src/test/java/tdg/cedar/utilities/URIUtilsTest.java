/*
 * Checks that changeExtension swaps only the final extension, leaving dots inside folder names as
 * they are.
 */
package tdg.cedar.utilities;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class URIUtilsTest {

	@Test
	public void changesTheExtensionToTheOneAskedFor() throws Exception {
		assertEquals(URI.create("file:/data/www.abebooks.com/page-0001.txt"),
				URIUtils.changeExtension(URI.create("file:/data/www.abebooks.com/page-0001.html"), "txt"));
	}
}
