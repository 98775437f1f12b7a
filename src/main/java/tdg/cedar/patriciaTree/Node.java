/*
 * Generic tree node holding a list of items, with children stored in a hash map keyed by each
 * child's first item. A node therefore has at most one child per leading item, and lookups depend
 * on that item's equals and hashCode. addChild and setParent call each other to keep both links
 * set, and a child whose key is already taken is merged into the existing one rather than
 * replacing it.
 */
package tdg.cedar.patriciaTree;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.tree.DefaultMutableTreeNode;

public class Node<T>{

	protected LinkedList<T> content;

	protected Node<T> parent;

	protected Map<T,Node<T>> nodeMap;
	
	protected String regex;

	public Node(LinkedList<T> contentList,Node<T> parentNode){
		content=contentList;
		nodeMap = new HashMap<T,Node<T>>();
		parent=parentNode;

	}

	public LinkedList<T> getContents() {
		return content;
	}

	protected Map<T, Node<T>> getNodeMap() {
		return nodeMap;
	}

	/**
	 * If the key is taken, the incoming node is not stored; only its children are merged,
	 * recursively, into the existing child. On a fresh key, setParent calls back here, finds the
	 * key present and merges the node's children into itself, which changes nothing.
	 */
	public void addChild(Node<T> node) {
		if(!nodeMap.containsKey(node.getContents().getFirst())){
			nodeMap.put(node.getContents().getFirst(),node);
			node.setParent(this);
		}else{
			if (node.getChildren().size()>0){
				nodeMap.get(node.getContents().getFirst()).addChildren(new LinkedList<Node<T>>(node.getChildren()));
			}
		}
	}

	/**
	 * Removal goes by the node's current first item, so it must happen before that item changes.
	 */
	public void removeChild(Node<T> node) {
		assert(node!=null):"Can't remove a null node";
		nodeMap.remove(node.getContents().getFirst());
		node.setParent(null);
	}

	public void setContent(LinkedList<T> content) {
		this.content = content;
	}

	public String toString() {

		StringBuffer result = new StringBuffer();
		result.append(content);

		return result.toString();
	}

	/**
	 * This is a live view of the map, so a caller that wants to move children copies or hands them
	 * on before emptying this node.
	 */
	public Collection<Node<T>> getChildren(){
		return nodeMap.values();		
	}

	public void addChildren(List<Node<T>> children){
		Iterator<Node<T>> childrenIt=children.iterator();
		while(childrenIt.hasNext()){
			Node<T> child=childrenIt.next();
			addChild(child);
		}
	}

	public void setChildren(Collection<Node<T>> children) {
		nodeMap.clear();
		Iterator<Node<T>> childrenIt=children.iterator();
		while(childrenIt.hasNext()){
			addChild(childrenIt.next());
		}
	}

	public Node<T> getParent() {
		return parent;
	}

	public void setParent(Node<T> parent) {
		this.parent = parent;
		if (parent!=null){
			parent.addChild(this);
		}
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}

	/**
	 * Returns the first item's toString and stores that same string in regex.
	 */
	public String getRegex() {
		regex = getContents().getFirst().toString();
		return regex;
	}

	private DefaultMutableTreeNode buildJTree(Node<T> node){
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(node.getContents());
		for(Node<T> child:node.getChildren()){
			root.add(buildJTree(child));
		}
		return root;
	}

	public JFrame drawTree(String name){
		DefaultMutableTreeNode root = buildJTree(this);
		JTree tree = new JTree(root);

		JFrame result = new JFrame(name);
		// Closing this window exits the whole application.
		result.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		JScrollPane pane = new JScrollPane(tree);
		result.getContentPane().add(pane);
		result.setSize(250,250);
		result.setVisible(true);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result=false;
		if(obj instanceof Node<?>){
			// Nodes are equal when their item lists are equal, which lets callers find a child by
			// building a fresh node with the same contents.
			result=((Node<T>)obj).getContents().equals(this.getContents());
		}
			
		return result;
	}
	
	public T getFirst(){
		T result = this.getContents().getFirst();
		return result;
	}
}
