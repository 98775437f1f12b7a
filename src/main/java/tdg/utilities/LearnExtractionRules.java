/*
 * Command-line form of Example2 that learns a regex from the HTML pages of a given site folder,
 * using a given tokeniser config and bounds. It prints the site name and learning time as the
 * start of a tab-separated row and saves the regex as rules.regex inside that folder.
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

public class LearnExtractionRules {

	/**
	 * @throws REException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static void main(String[] args) throws ParserConfigurationException,
			SAXException, IOException, REException {

		if (args.length == 4) {
			File webSiteFolder = new File(args[1]);
			TokeniserConfig tokeniserConf = new TokeniserConfig(new File(args[0]));
			// min comes from the third argument and max from the fourth, while BuildStrNode takes
			// max before min; a non-numeric value throws NumberFormatException.
			int min = Integer.parseInt(args[2]);
			int max = Integer.parseInt(args[3]);
			Tokeniser tokeniser = new Tokeniser(tokeniserConf);

			List<List<Token>> texts = new ArrayList<List<Token>>();

			File[] webpages = webSiteFolder.listFiles(new HtmlFileFilter());
			if (webpages == null)
				throw new FileNotFoundException("Can't read the site folder " + webSiteFolder);
			for (int i = 0; i < webpages.length; i++) {
				String s1 = UTF8FileUtil.readStrippedHTML(webpages[i].toURI());
				TokenList tokens = tokeniser.tokenise(s1);
				tokens.getTokensMap().remove(tokens.getTokensMap().lastKey());
				texts.add(new ArrayList<Token>(tokens.getTokensMap().values()));
			}

			Statistic stat = new Statistic();
			stat.startCPUWatch();
			StrNode root = StrNodeBuilder.BuildStrNode(texts, max, min);
			String regex = StrNodeBuilder.buildRegex(root, tokeniser);
			stat.stopCPUWatch();
			// print leaves the line unterminated and ends it with a tab, so later output on the
			// same stream continues this row.
			System.out.print(webSiteFolder.getName() + "	"
					+ stat.getCPUInterval() / 10000000000d + "	");
			// The file is written into the site folder itself, next to the pages that were read.
			UTF8FileUtil.writeFile(new File(webSiteFolder, "rules.regex").toURI(), regex);
		} else {
			System.out.println("Usage: java -jar Trinitiy.jar tokeniserFile webSiteFoler min max");
			System.out.println("*Rules Are saved inside webSiteFolder");
		}
	}
}
