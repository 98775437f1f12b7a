/*
 * Runs the same learning as Example, but over every page the HTML filter accepts in one fixed site
 * folder, building one token text per page in the order listFiles returns them. It writes the
 * regex and draws the tree without testing the regex against the pages.
 */
package tdg.utilities;

import gnu.regexp.REException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tdg.cedar.experiments.HtmlFileFilter;
import tdg.cedar.tex.StrNode;
import tdg.cedar.tex.StrNodeBuilder;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenList;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;
import tdg.cedar.utilities.Statistic;
import tdg.cedar.utilities.UTF8FileUtil;

public class Example2 {

	/**
	 * @throws REException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static void main(String[] args)
			throws ParserConfigurationException, SAXException, IOException,
			REException {

		TokeniserConfig tokeniserConf = new TokeniserConfig(new File(
				"../../config/TextTagTokeniser.xml"));
		Tokeniser tokeniser = new Tokeniser(tokeniserConf);
		List<List<Token>> texts = new ArrayList<List<Token>>();
		File webSiteFolder = new File("/temp/www.abebooks.com");

		File[] webpages = webSiteFolder.listFiles(new HtmlFileFilter());
		// listFiles returns null when the folder is missing or unreadable; that case becomes an
		// explicit error instead of a NullPointerException in the loop.
		if (webpages == null)
			throw new FileNotFoundException("Can't read the site folder " + webSiteFolder);
		for (int i = 0; i < webpages.length; i++) {
			String s1 = UTF8FileUtil.readStrippedHTML(webpages[i].toURI());
			TokenList tokens = tokeniser.tokenise(s1);
			// As in Example, the highest-key token is removed before the text is copied, and a
			// page with no tokens makes lastKey throw.
			tokens.getTokensMap().remove(tokens.getTokensMap().lastKey());
			texts.add(new ArrayList<Token>(tokens.getTokensMap().values()));
		}

		Statistic stat = new Statistic();
		System.out.println("Learning extraction rules...");
		stat.startCPUWatch();
		// Same calls as Example but with a max of 75 instead of 100.
		StrNode root = StrNodeBuilder.BuildStrNode(texts, 75, 1);
		String regex = StrNodeBuilder.buildRegex(root, tokeniser);
		stat.stopCPUWatch();

		System.out.println("CPU Learning time: " + stat.getCPUInterval()
				/ 10000000000d);
		System.out.println(regex);
		UTF8FileUtil.writeFile(new File("/temp/output/rules.regex").toURI(),
				regex);
		root.drawTree("Result");
	}
}
