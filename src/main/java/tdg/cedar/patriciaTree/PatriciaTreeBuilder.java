/*
 * Builds a token Patricia tree from a list of token sequences and renders token-class trees as
 * regular expressions. The constructor inserts every sequence under a start-of-file root, sharing
 * common prefixes by splitting nodes. SplitToOneTokenNodes then breaks every multi-token node into
 * a chain of one-token nodes. buildPattern and buildInversePattern walk the class tree passed to
 * them, not the builder's own root, and emit each class's regex, using non-capturing groups for
 * branches.
 */
package tdg.cedar.patriciaTree;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JFrame;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.TokenClass;
import tdg.cedar.tokeniser.Tokeniser;

public class PatriciaTreeBuilder {

	protected Node<Token> root;

	/**
	 * The sequence lists become node contents directly and are shortened in place when they share
	 * a prefix.
	 */
	public  PatriciaTreeBuilder(List<LinkedList<Token>> listTokenList) {

		Token startToken = new Token(Tokeniser.SOF, -1, "^");

		LinkedList<Token> startTokens=new LinkedList<Token>();
		startTokens.add(startToken);

		root = new Node<Token> (startTokens, null);

		for (LinkedList<Token> tokenList : listTokenList) {
			buildPatriciaTree(root, new Node<Token>(tokenList,root));
		}

	}

	private void buildPatriciaTree(Node<Token> root,Node<Token> nodeToAdd) {

		// Empty sequences add nothing. A sequence that is a prefix of one already stored ends up
		// empty after the split, so it leaves no node of its own.
		if (nodeToAdd.getContents().size()>0){
			if (!root.getNodeMap().containsKey(nodeToAdd.getContents().getFirst())){
				root.addChild(nodeToAdd);
			}else{
				// split the existing child at the prefix it shares with the new node
				Node<Token> similarNode = root.getNodeMap().get(nodeToAdd.getContents().getFirst());
				Node<Token> nodewithCommonPrefix = getCommonPrefix(similarNode,nodeToAdd);
				// The existing child is removed while its first token still matches its key, and
				// the prefix node, which starts with that same token, takes the slot. Example:
				// existing [a,b,c] and new [a,b,d] give [a,b] with children [c] and [d].
				root.removeChild(similarNode);
				removeFromNode(nodeToAdd,nodewithCommonPrefix);
				removeFromNode(similarNode,nodewithCommonPrefix);
				root.addChild(nodewithCommonPrefix);
				if (similarNode.getContents().size()>0){
					nodewithCommonPrefix.addChild(similarNode);
				}else {
					// When the existing node was all prefix, its children move to the prefix node;
					// they are handed over before the old node is emptied because getChildren is a
					// live view.
					nodewithCommonPrefix.setChildren(similarNode.getChildren());
					similarNode.setChildren(new LinkedList<Node<Token>>());
				}
				// A remainder of two or more tokens may still share tokens with a child of the
				// prefix, so it is inserted recursively; a single token is added directly, and
				// addChild merges it if its key already exists.
				if (nodeToAdd.getContents().size()>1){
					buildPatriciaTree(nodewithCommonPrefix, nodeToAdd);
				}else{
					if(nodeToAdd.getContents().size()>0){
						nodewithCommonPrefix.addChild(nodeToAdd);
					}
				}
				
			}
		}
	}

	/**
	 * remove(Object) drops the first equal token; because the prefix equals the leading tokens,
	 * each call removes the current head.
	 */
	private void removeFromNode(Node<Token> result, Node<Token> toRemove){
		Iterator<Token> toRemoveIt = toRemove.getContents().iterator();
		while(toRemoveIt.hasNext()){
			Token currentToken = toRemoveIt.next();
			result.getContents().remove(currentToken);
		}
	}


	/**
	 * Collects tokens while both lists agree; the only caller passes nodes with equal first
	 * tokens, so the prefix has at least one.
	 */
	private Node<Token> getCommonPrefix(Node<Token> root, Node<Token> newNode) {
		LinkedList<Token> resultList = new LinkedList<Token> ();

		Node<Token> result = new Node<Token>(resultList,root);

		Iterator<Token> rootListItr = root.getContents().iterator();
		Iterator<Token> newNodeListItr = newNode.getContents().iterator();
		while(rootListItr.hasNext() && newNodeListItr.hasNext()){
			Token currentToken1 = rootListItr.next();
			Token currentToken2 = newNodeListItr.next();
			if (!currentToken1.equals(currentToken2)){
				break;
			}else {
				resultList.add(currentToken1);
			}
		}	
		return result;
	}

	public Node<Token> getRoot(){
		return root;
	}

	public void SplitToOneTokenNodes(){
		TokenBasedPatriciaTree(root);
	}

	/**
	 * Keeps the first token in the node and moves the rest, together with the old children, into a
	 * new child, then recurses, so [a,b,c] over X becomes a, b, c, X. Only the children's maps
	 * change, so iterating this node's children stays valid.
	 */
	private void TokenBasedPatriciaTree(Node<Token> root){

		Iterator<Node<Token>> childrenItr = root.getChildren().iterator();

		while (childrenItr.hasNext()){
			Node<Token> currentNode = childrenItr.next();

			if (currentNode.getContents().size()>1){

				LinkedList<Token> newNodeContent=currentNode.getContents();
				Token newCurrentNodeContent=newNodeContent.remove(0);

				LinkedList<Token> newParentContent=new LinkedList<Token>();
				newParentContent.add(newCurrentNodeContent);

				currentNode.setContent(newParentContent);

				Node<Token> newChild=new Node<Token>(newNodeContent,currentNode);
				newChild.setChildren(currentNode.getChildren());
				currentNode.setChildren(new LinkedList<Node<Token>>());
				currentNode.addChild(newChild);

				TokenBasedPatriciaTree(currentNode);
			}else{
				TokenBasedPatriciaTree(currentNode);
			}
		}
	}

	public String buildPattern(Node<TokenClass> node) {
		StringBuilder result = new StringBuilder();
		buildPatternRec(result, node);
		return result.toString();
	}

	private void buildPatternRec(StringBuilder result, Node<TokenClass> node) {
		assert (node.getContents().size() >= 1);
		assert(!node.getContents().contains(Tokeniser.EOF));

		LinkedList<TokenClass> EOFtokenClassList=new LinkedList<TokenClass>();
		EOFtokenClassList.add(Tokeniser.EOF);
		Node<TokenClass> EOFNode=new Node<TokenClass>(EOFtokenClassList,null);
		
		
		// The start marker emits only its children. A node with an end child either emits its
		// regex alone or offers ending there or continuing, so a node a with children end and b
		// gives (?:a|ab).
		if (node.getContents().getFirst().equals(Tokeniser.SOF)) {
			assert (node.getContents().size() == 1);
			buildChildrenPattern(result, node.getChildren());
		} else if (node.getChildren().contains(EOFNode)) {
			if (node.getChildren().size()==1) {
				result.append(node.getContents().getFirst().getRegex());
			} else {
				result.append("(?:");
				result.append(node.getContents().getFirst().getRegex());
				result.append("|");
				result.append(node.getContents().getFirst().getRegex());
				buildChildrenPattern(result, node.getChildren());
				result.append(")");
			}
		} else {
			result.append(node.getContents().getFirst().getRegex());

			buildChildrenPattern(result, node.getChildren());
		}
	}

	private void buildChildrenPattern(StringBuilder result, Collection<Node<TokenClass>> children) {
		LinkedList<TokenClass> EOFtokenClassList=new LinkedList<TokenClass>();
		EOFtokenClassList.add(Tokeniser.EOF);
		Node<TokenClass> EOFNode=new Node<TokenClass>(EOFtokenClassList,null);
		// End children are skipped, and a node holds at most one, so brackets appear exactly when
		// two or more other children remain: children end, b and c give (?:b|c).
		boolean writeBrackets =
				children.size() >= 3  ||
				(children.size() == 2 && !children.contains(EOFNode));

		String separator = "";
		if (writeBrackets) {
			result.append("(?:");
		}
		for (Node<TokenClass>  child : children) {
			if(!child.getContents().getFirst().equals(Tokeniser.EOF)){

				result.append(separator);
				buildPatternRec(result, child);
				separator = "|";
			}
		}
		if (writeBrackets) {
			result.append(")");
		}
	}

	public String buildInversePattern(Node<TokenClass> node) {
		StringBuilder result = new StringBuilder();
		buildInversePatternRec(result, node);
		return result.toString();
	}

	/**
	 * Mirrors buildPatternRec by inserting at the front, so text written later appears earlier: a
	 * chain a, b, c renders as cba, and an ending node with children renders as (?:CR|R), with the
	 * children's text C before the node's regex R.
	 */
	private void buildInversePatternRec(StringBuilder result, Node<TokenClass> node) {
		assert (node.getContents().size() >= 1);
		assert(!node.getContents().contains(Tokeniser.EOF));

		LinkedList<TokenClass> EOFtokenClassList=new LinkedList<TokenClass>();
		EOFtokenClassList.add(Tokeniser.EOF);
		Node<TokenClass> EOFNode=new Node<TokenClass>(EOFtokenClassList,null);
		
		
		if (node.getContents().getFirst().equals(Tokeniser.SOF)) {
			assert (node.getContents().size() == 1);
			buildInverseChildrenPattern(result, node.getChildren());
		} else if (node.getChildren().contains(EOFNode)) {
			if (node.getChildren().size()==1) {
				result.insert(0,node.getContents().getFirst().getRegex());
			} else {
				result.insert(0, ")");
				result.insert(0, node.getContents().getFirst().getRegex());
				result.insert(0, "|");
				result.insert(0, node.getContents().getFirst().getRegex());
				buildInverseChildrenPattern(result, node.getChildren());
				result.insert(0, "(?:");
			}
		} else {
			result.insert(0, node.getContents().getFirst().getRegex());

			buildInverseChildrenPattern(result, node.getChildren());
		}
	}

	private void buildInverseChildrenPattern(StringBuilder result, Collection<Node<TokenClass>> children) {
		LinkedList<TokenClass> EOFtokenClassList=new LinkedList<TokenClass>();
		EOFtokenClassList.add(Tokeniser.EOF);
		Node<TokenClass> EOFNode=new Node<TokenClass>(EOFtokenClassList,null);
		boolean writeBrackets =
				children.size() >= 3  ||
				(children.size() == 2 && !children.contains(EOFNode));

		String separator = "";
		if (writeBrackets) {
			result.insert(0, ")");
		}
		for (Node<TokenClass>  child : children) {
			if(!child.getContents().getFirst().equals(Tokeniser.EOF)){

				// The separator is inserted before the child's text, so it lands between siblings,
				// giving c2|c1 for two children.
				result.insert(0, separator);
				buildInversePatternRec(result, child);
				separator = "|";
			}
		}
		if (writeBrackets) {
			result.insert(0, "(?:");
		}
	}

	public JFrame drawTree(String name){
		return root.drawTree(name);
	}
}
