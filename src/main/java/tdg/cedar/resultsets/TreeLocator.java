/*
 * Finds text in a web page by an XPath expression. getText builds a TreeView of the page, selects
 * the nodes at the path and joins their text content. toString puts that text right after the path
 * and the page's cached URI, turning any checked exception into a RuntimeException.
 */
package tdg.cedar.resultsets;

import java.io.IOException;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import tdg.cedar.datasets.TreeView;
import tdg.cedar.datasets.WebPage;

public class TreeLocator { 
	protected String xpath;
	protected XPath xPath;
	protected WebPage webPage;

	
	public TreeLocator(String xpath, WebPage webPage) throws XPathExpressionException{
		this.xpath = xpath;
		// Compiling here makes a malformed expression fail at construction with
		// XPathExpressionException, but the compiled form is not kept.
		xPath = XPathFactory.newInstance().newXPath();
		xPath.compile(this.xpath);
		this.webPage = webPage;
	}
	
	public String getXPath() { return xpath;}
	
	public void setPath(String xpath) {this.xpath = xpath;}
	
	public WebPage getWebPage() {	return webPage;	}
	
	public String toString(){

		StringBuilder sb = new StringBuilder();
		sb.append("Xpath:").append(xpath).append(" en ").append(webPage.getCachedURI());
		try {
			sb.append(getText());
		} catch (XPathExpressionException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
	
	public String getText() throws XPathExpressionException, SAXException, IOException{
		TreeView tv = new TreeView(webPage);
		String result = "";	
		StringBuilder sb = new StringBuilder();

		NodeList nodeList = (NodeList) tv.getNodesAtXpath(xpath);

		// The text of every matched node is concatenated in list order with no separator, so no
		// match gives an empty string.
		for (int i = 0; i < nodeList.getLength(); i++){
			Node current = nodeList.item(i);
			sb.append(current.getTextContent());
		}
		result = sb.toString();
		return result;
	}
	
}
