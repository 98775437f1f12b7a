/*
 * Reads a tokeniser definition from XML and derives token classes, parent classes, macros and
 * generalisation chains from it on first request. The getters for sub-classes, macros and
 * generalisations each fill their field once and return the same object afterwards. Each
 * generalisation element becomes a parent class whose regex ORs its children's raw patterns. Each
 * child becomes a sub-class whose pattern has macro names replaced. getSuperClasses relies on
 * getTokensubClasses to fill superClasses. addTokenClass gives classes met during tokenising an
 * empty chain.
 */
package tdg.cedar.tokeniser;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class TokeniserConfig {

	/**
	 * The parsed XML; each derived list and map is read from it lazily.
	 */
	private final Document document;
	private LinkedList<TokenClass> tokensubClasses; // used for regex
	/**
	 * Filled as a side effect of getTokensubClasses, with one entry per generalisation element in
	 * document order.
	 */
	private LinkedList<TokenClass> superClasses;
	/**
	 * Created by getGeneralisations. addTokenClass writes to it only after calling
	 * getGeneralisations, so it is never null there.
	 */
	private Map<TokenClass, LinkedList<TokenClass>> generalisations;
	private Map<String, String> macros;

	public TokeniserConfig(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		document = db.parse(file.getPath());
	}

	public TokeniserConfig(String contents) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		StringReader reader = new StringReader(contents);
		InputSource inputSource = new InputSource(reader);
		document = db.parse(inputSource);
		reader.close();
	}

	/**
	 * Maps each sub-class to its chain [itself, parent, grandparent, ...] up to but not including
	 * ANYTHING; sub-classes whose parent is ANYTHING get no entry from the loop.
	 */
	public Map<TokenClass, LinkedList<TokenClass>> getGeneralisations() {
		// Every sub-class S built in getTokensubClasses has a parent P whose own parent is
		// ANYTHING. The loop therefore runs once for each sub-class and stores S -> [S, P].
		// Parents get no entry of their own.
		if (this.generalisations == null) {
			this.generalisations = new HashMap<TokenClass, LinkedList<TokenClass>>();
			for (Iterator iterator = getTokensubClasses().iterator(); iterator.hasNext();) {
				TokenClass tokenClass = (TokenClass) iterator.next();
				while (tokenClass.getParentClass() != null
						&& !tokenClass.getParentClass().getClassName().equals("ANYTHING")) {
					if (this.generalisations.get(tokenClass) != null) {
						this.generalisations.get(tokenClass).add(tokenClass.getParentClass());
					} else {
						LinkedList<TokenClass> tokenClasses = new LinkedList<TokenClass>();
						tokenClasses.add(tokenClass);
						tokenClasses.add(tokenClass.getParentClass());
						this.generalisations.put(tokenClass, tokenClasses);
					}
					tokenClass = tokenClass.getParentClass();
				}
			}
			// These empty chains make Tokeniser.generalise find no common class for a set that
			// includes SOF, EOF or ANYTHING, because retainAll against an empty list empties the
			// result.
			this.generalisations.put(Tokeniser.SOF, new LinkedList<TokenClass>());
			this.generalisations.put(Tokeniser.EOF, new LinkedList<TokenClass>());
			this.generalisations.put(Tokeniser.ANYTHING, new LinkedList<TokenClass>());
		}
		return this.generalisations;
	}

	public Map<String, String> getMacros() {
		if (macros == null) {
			// The field is assigned before the loop, so the getMacros call inside replaceMacros
			// returns this partly filled map instead of recursing. As a result, each macro is
			// expanded only with macros read before it.
			macros = new HashMap<String, String>();
			NodeList fileMacros = document.getElementsByTagName("macro");
			for (int i = 0; i < fileMacros.getLength(); i++) {
				Element currentNode = (Element) fileMacros.item(i);
				String macroName = currentNode.getAttribute("name");
				// Only the first child node's value is read, so the pattern must be the element's
				// leading text. An element with no child throws NullPointerException.
				String regularExpression = currentNode.getFirstChild().getNodeValue();
				regularExpression = replaceMacros(regularExpression);
				this.macros.put(macroName, regularExpression);
				// A pattern whose whole text starts with { and ends with }, as an unexpanded
				// {NAME} would, is reported on standard error but is still stored.
				if (regularExpression.matches("\\{.*?\\}")) {
					System.err.println("TOKENISATION ERROR:::::" + regularExpression);
				}

			}
		}
		return macros;
	}

	/**
	 * Each macro name is replaced literally wherever it occurs, in HashMap key order. For example,
	 * with macro DIGIT -> [0-9], the pattern DIGIT+ becomes [0-9]+. A name that appears inside a
	 * longer name, or inside an inserted expansion, is replaced there too.
	 */
	private String replaceMacros(String regularExpression) {
		Iterator<String> macrosIt = getMacros().keySet().iterator();
		while (macrosIt.hasNext()) {
			String currentMacroName = macrosIt.next();
			if (regularExpression.contains(currentMacroName)) {
				regularExpression = regularExpression.replace(currentMacroName, macros.get(currentMacroName));
			}
		}
		return regularExpression;
	}

	public LinkedList<TokenClass> getTokensubClasses() {
		if (this.tokensubClasses == null) {
			// Sub-classes are listed in document order, grouped by generalisation. Tokeniser joins
			// them in this order into its alternation.
			LinkedList<TokenClass> result = new LinkedList<TokenClass>();
			NodeList generalisations = document.getElementsByTagName("generalisation");
			this.superClasses = new LinkedList<TokenClass>();
			for (int i = 0; i < generalisations.getLength(); i++) {
				Element currentNode = (Element) generalisations.item(i);
				// The parent's regex stays null until the end of this iteration. Its parent is
				// always ANYTHING, which keeps every generalisation chain two classes long.
				TokenClass parentClass = new TokenClass(currentNode.getAttribute("name"), Tokeniser.ANYTHING, null);
				// Reserved names are checked only when the JVM runs with assertions enabled.
				assert !parentClass.getClassName().equals("UNDEFINED") && !parentClass.getClassName().equals("ANYTHING")
						&& !parentClass.getClassName().equals("SOF") && !parentClass.getClassName().equals("EOF") : "Error: token class name:"
								+ parentClass.getClassName() + "is a reserved name";

				StringBuffer generalisationRegex = new StringBuffer();
				// The "*" tag name matches every descendant element at any depth, not only direct
				// children.
				NodeList tokenClasses = currentNode.getElementsByTagName("*");
				this.superClasses.add(parentClass);
				for (int k = 0; k < tokenClasses.getLength(); k++) {
					Element currentClass = (Element) tokenClasses.item(k);
					String regularExpression = currentClass.getFirstChild().getNodeValue();
					// The parent regex takes the raw pattern before macro replacement;
					// getSuperClasses expands macros in it later.
					generalisationRegex.append('(').append(regularExpression).append(')');
					if (k != tokenClasses.getLength() - 1) {
						generalisationRegex.append('|');
					}

					regularExpression = replaceMacros(regularExpression);
					TokenClass currentTokenClass = new TokenClass(currentClass.getAttribute("name"), parentClass,
							regularExpression);
					assert !currentTokenClass.getClassName().equals("UNDEFINED") && !currentTokenClass.getClassName().equals("ANYTHING") && !currentTokenClass
							.getClassName().equals("SOF") && !currentTokenClass.getClassName().equals("EOF") : "Error: token class name:"
									+ currentTokenClass.getClassName() + "is a reserved name";
					result.addLast(currentTokenClass);
				}
				// The alternatives are grouped so the parent regex can stand inside a longer pattern.
				parentClass.setRegex("(?:" + generalisationRegex + ")");
			}
			this.tokensubClasses = result;
		}
		return this.tokensubClasses;
	}

	/**
	 * Adds the class only when no equal class (same name and regex) is already present. Repeated
	 * UNDEFINED classes with the same text therefore share one entry.
	 */
	public void addTokenClass(TokenClass tokenClass) {
		if (!getGeneralisations().keySet().contains(tokenClass)) {
			this.generalisations.put(tokenClass, new LinkedList<TokenClass>());
		}

	}

	/**
	 * Builds superClasses if needed. Then, on every call, it runs macro replacement over each
	 * parent regex and stores the result back.
	 */
	public LinkedList<TokenClass> getSuperClasses() {
		if (this.superClasses == null) {
			this.getTokensubClasses();
		}
		for (int i = 0; i < superClasses.size(); i++) {
			String regex = this.superClasses.get(i).getRegex();
			regex = this.replaceMacros(regex);
			this.superClasses.get(i).setRegex(regex);
		}
		return superClasses;
	}

	/**
	 * Serialises the current DOM back to XML through a default transformer, rethrowing any
	 * TransformerException unchecked.
	 */
	public String getText() {
		try {
			DOMSource domSource = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer;

			transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			return writer.toString();
		} catch (TransformerException ex) {
			throw new RuntimeException(ex);
		}
	}

	public String toString() {
		return getText();

	}

}
