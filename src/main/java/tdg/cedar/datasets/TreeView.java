package tdg.cedar.datasets;

import org.apache.xerces.parsers.DOMParser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Make an abstract view of the HTML tree of a web page.
 */
public class TreeView {
	protected Document document;
	protected WebPage webPage;
	protected List<Node> nodeList;
	protected List<Node> leaves;
	protected List<Node> subTrees;
	protected Map<Node, String> xpaths;
	
	/**
	 * External entities and external DTDs are disabled, so parsing never fetches resources
	 * referenced by the page.
	 */
	public TreeView(WebPage webpage) throws SAXException,
			IOException {
		this.webPage = webpage;

		DOMParser domp = new DOMParser();

		domp.setFeature("http://apache.org/xml/features/allow-java-encodings",
				true);
		domp.setFeature("http://xml.org/sax/features/external-general-entities",
				false);
		domp.setFeature("http://xml.org/sax/features/external-parameter-entities",
				false);
		domp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);

		InputSource inps = new InputSource(webpage.getCachedURI()
				.toASCIIString());
		domp.parse(inps);
		document = domp.getDocument();

		// The XPath cache is keyed by node instance, so it is only valid for nodes of this
		// document.
		xpaths  = new HashMap<Node, String>();
	}

	/**
	 * Get all leaf nodes of this tree view.
	 * 
	 * @return A list with all leaf nodes of this tree view.
	 */
	public List<Node> getLeaves() {
		// The three node lists are filled together on first use by getAllNodes.
		if (leaves == null) {
			getAllNodes();
		}
		return leaves;
	}

	/**
	 * Get all subtree of this tree view.
	 * 
	 * @return A list with all subtree of this tree view.
	 */
	public List<Node> getsubTrees() {
		if (subTrees == null) {
			getAllNodes();
		}
		return subTrees;
	}

	/**
	 * Get all nodes of this tree view.
	 * 
	 * @return A list with all nodes of this tree view
	 */
	public List<Node> getAllNodes() {
		if (nodeList == null) {
			leaves = new LinkedList<Node>();
			nodeList = new LinkedList<Node>();
			subTrees = new LinkedList<Node>();
			visitAllNodes(document, 0);
		}
		return nodeList;
	}

	/**
	 * Explore the HTML tree of this TreeView  recursively. 
	 * 
	 * @param node Current node for exploration.
	 * @param level Current depth level. 
	 */
	private void visitAllNodes(Node node, int level) {
			// Pre-order traversal: a parent is added before its children, and the document node
			// itself is the first element of the list.
			nodeList.add(node);
			NodeList list = node.getChildNodes();
			// Any node with children counts as a subtree, including the document node; nodes
			// without children, such as text and empty elements, are leaves.
			if (list.getLength() != 0) { // Is a non leaf node (Sub-tree)
				subTrees.add(node);
				for (int i = 0; i < list.getLength(); i++) {
					Node childNode = list.item(i);
					visitAllNodes(childNode, level + 1);
				}
			} else { // Is a leaf node
				leaves.add(node);
			}
	}

	/**
	 * Get de HTML code for this TreeView.
	 * 
	 * @return A string with HTML code for this TreeView.
	 */
	@Override
	public String toString(){
		String resultString = null; 
		try {
			DOMSource domSource = new DOMSource(document);
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(domSource, result);
			resultString = writer.toString();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return resultString;
	}
	
	/**
	 * Get a string with the xpath expression of a node given as first parameter. 
	 * 
	 * @param n Node to get his xpath.
	 * @return String with the xpath expression of the node.
	 */
	public String getXPath(Node n) {
		String result;
		if(xpaths.containsKey(n)){
			result = xpaths.get(n);
		}else{
			Node parent = null;
			Stack<Node> hierarchy = new Stack<Node>();
			StringBuffer buffer = new StringBuffer();
			// push element on stack
			hierarchy.push(n);
			// Walks up to just below the document node, so the stack top ends up as the root
			// element.
			for (parent = n.getParentNode(); parent != null
					&& parent.getNodeType() != Node.DOCUMENT_NODE; parent = parent
					.getParentNode()) {
				hierarchy.push(parent);
			}
			// construct xpath
			Object obj = null;
			while (!hierarchy.isEmpty() && (obj = hierarchy.pop()) != null) {
				Node node = (Node) obj;
				boolean handled = false;
				// Non-element ancestors contribute nothing; only element steps appear in the path.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element e = (Element) node;
					// is this the root element?

					if (buffer.length() == 0) {
						// root element - simply append element name
						buffer.append(node.getLocalName());
					} else {
						// child element - append slash and element name
						buffer.append("/");
						buffer.append(node.getLocalName());
						if (node.hasAttributes()) {
							// see if the element has a name or id attribute
							if (e.hasAttribute("id")) {
								// id attribute found - use that
								buffer.append("[@id='" + e.getAttribute("id")
										+ "']");
								handled = true;
							} else if (e.hasAttribute("name")) {
								// name attribute found - use that
								buffer.append("[@name='"
										+ e.getAttribute("name") + "']");
								handled = true;
							}
						}
						if (!handled) {
							// no known attribute we could use - get sibling
							// index

							int prev_siblings = 1;
							Node prev_sibling = node.getPreviousSibling();
							while (prev_sibling != null) {
								if (prev_sibling.getNodeType() == node
										.getNodeType()) {
									if (prev_sibling.getLocalName()
											.equalsIgnoreCase(
													node.getLocalName())) {
										prev_siblings++;
									}
								}
								prev_sibling = prev_sibling
										.getPreviousSibling();
							}
							buffer.append("[" + prev_siblings + "]");
						}
					}
				}
			}
			String text = "";
			// A text or comment node adds a node-test step after its parent's path, with no
			// position index, so all sibling text nodes share one path.
			if (n.getNodeName().equals("#text")) {
				text = text + "/text()";
			}
			if (n.getNodeName().equals("#comment")) {
				text = text + "/comment()";
			}
			// The leading slash makes the path absolute, for example "/html/body[1]/div[@id='x']".
			result = "/" + buffer.toString() + text;
			xpaths.put(n, result);
		}
		return result;
	}

	/**
	 * Evaluate the xpath referred as first parameter within this TreeView. 
	 * 
	 * @param xpath The xpath to be evaluated.
	 * @return An object (NodeList usually) with a list of found nodes .
	 * @throws XPathExpressionException It can happens when an error occurs evaluating the xpath. 
	 */
	public Object getNodesAtXpath(String xpath) throws XPathExpressionException {
		// A new factory and compiler are created on every call; the other overload lets a caller
		// reuse a compiled expression.
		XPathFactory factory = XPathFactory.newInstance();
		XPath localxpath = factory.newXPath();
		XPathExpression expr = localxpath.compile(xpath);
		Object result = expr.evaluate(document, XPathConstants.NODESET);
		return result;
	}

	/**
	 * Evaluate a compiled xpath expression within this TreeView.
	 *  
	 * @param expr Compiled xpath expression.
	 * @return An object (NodeList usually) with a list of found nodes .
	 * @throws XPathExpressionException It can happens when an error occurs evaluating the xpath. 
	 */
	public Object getNodesAtXpath(XPathExpression expr)
			throws XPathExpressionException {
		return expr.evaluate(document, XPathConstants.NODESET);
	}
}
