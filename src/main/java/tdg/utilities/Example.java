/*
 * Learns extraction rules from two fixed pages and checks them against those same pages. Each page
 * is read as stripped HTML and tokenised, and the builder turns both token texts into a tree and
 * then a regex. The timed regex is printed, tested with gnu.regexp against each page's stripped
 * string, and written to a file, and its tree is drawn.
 */
package tdg.utilities;

import gnu.regexp.RE;
import gnu.regexp.REException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import tdg.cedar.tex.StrNode;
import tdg.cedar.tex.StrNodeBuilder;
import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;
import tdg.cedar.tokeniser.TokeniserConfig;
import tdg.cedar.utilities.Statistic;
import tdg.cedar.utilities.UTF8FileUtil;

public class Example {

	/**
	 * @throws REException
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public static void main(String[] args)
			throws ParserConfigurationException, SAXException, IOException,
			REException {
		String s1 = UTF8FileUtil
				.readStrippedHTML(new File(
						"/temp/www.abebooks.com/page-0001.html").toURI());
		String s2 = UTF8FileUtil
				.readStrippedHTML(new File(
						"/temp/www.abebooks.com/page-0002.html").toURI());

		TokeniserConfig tokeniserConf = new TokeniserConfig(new File(
				"../../config/TextTagTokeniser.xml"));
		Tokeniser tokeniser = new Tokeniser(tokeniserConf);
		TreeMap<Integer, Token> tokens1 = tokeniser.tokenise(s1).getTokensMap();
		// Drops the entry with the highest key so it is not part of the text; lastKey throws
		// NoSuchElementException if the page yields no tokens.
		tokens1.remove(tokens1.lastKey());
		// values() is ordered by key, so the text holds its tokens in ascending key order.
		List<Token> text1 = new ArrayList<Token>(tokens1.values());
		TreeMap<Integer, Token> tokens2 = tokeniser.tokenise(s2).getTokensMap();
		tokens2.remove(tokens2.lastKey());
		List<Token> text2 = new ArrayList<Token>(tokens2.values());

		List<List<Token>> texts = new ArrayList<List<Token>>();
		texts.add(text1);
		texts.add(text2);
		Statistic stat = new Statistic();
		System.out.println("Learning extraction rules...");
		// The watch covers both building the tree and deriving the regex from it.
		stat.startCPUWatch();
		// 100 and 1 are passed as the max and min that LearnExtractionRules reads from its last two
		// arguments.
		StrNode root = StrNodeBuilder.BuildStrNode(texts, 100, 1);
		String regex = StrNodeBuilder.buildRegex(root, tokeniser);
		stat.stopCPUWatch();

		// The printed figure is the raw interval divided by 1e10.
		System.out.println("CPU Learning time: " + stat.getCPUInterval()
				/ 10000000000d);
		System.out.println(regex);
		// Compiling throws REException if the learned pattern is not valid syntax for gnu.regexp.
		RE rerx = new RE(regex);
		System.out.println(rerx.isMatch(s1));
		System.out.println(rerx.isMatch(s2));
		UTF8FileUtil.writeFile(new File("/temp/output/rules.regex").toURI(),
				regex);
		root.drawTree("Result");
	}
}
