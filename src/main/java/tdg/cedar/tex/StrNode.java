package tdg.cedar.tex;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import tdg.cedar.tokeniser.Token;
import tdg.cedar.tokeniser.Tokeniser;

/**
 * A strings node for a strings tree implementation as a pattern extractor.
 * A node holds a list of texts (lists of tokens). When the texts share some
 * contents, the node gets three children: the first one ("pre") holds the
 * parts before the shared contents, the middle one ("shared") holds the shared
 * contents and the separators between repeated shared contents, and the last
 * one ("pos") holds the parts after the shared contents.
 * <p>This class offers <code>getFirstChild()</code>, <code>getMiddleChild()</code>,
 * <code>getLastChild()</code> to obtain the corresponding child nodes.
 */
public class StrNode {
    /**
     * Shared counter for node ids; it is neither reset nor synchronised, so ids only stay unique
     * within one thread.
     */
    static int IDCOUNT=0;
    TreeMap<Integer, StrNode> children = new TreeMap<Integer, StrNode>();
    List<List<Token>> texts;
    List<List<Token>> separators;
    String id;

    public StrNode(List<List<Token>> texts) {
        this.texts = texts;

        // Drop a trailing EOF token from every text.
        for (int i = 0; i < texts.size(); i++) {
            if(texts.get(i).size() > 0 &&
                    texts.get(i).get(texts.get(i).size() - 1).getTokenClass().equals(Tokeniser.EOF)) {
                texts.get(i).remove(texts.get(i).size() - 1);
            }
        }
        this.separators = new ArrayList<List<Token>>();
        this.id = new StringBuilder("N").append(IDCOUNT++).toString();
    }

    /**
     * @return the first child, holding the contents before the shared contents,
     * or null if this node has no children.
     */
    public StrNode getFirstChild() {
        // The children map uses the keys 0, 1 and 2 for pre, shared and pos; the three are always
        // created together.
        return this.children.get(0);
    }

    /**
     * @return the middle child, holding the shared contents, or null if this
     * node has no children.
     */
    public StrNode getMiddleChild() {
        return this.children.get(1);
    }
    /**
     * @return the last child, holding the contents after the shared contents,
     * or null if this node has no children.
     */
    public StrNode getLastChild() {
        return this.children.get(2);
    }

    /**
     * Get the number of leaves in this tree.
     * @return the number of leaves in this node.
     */
    public int getNumberOfLeaves() {
        return getNumberOfLeaves(this);
    }

    // Get the number of leaves in the given node.
    private Integer getNumberOfLeaves(StrNode node) {
        int cont = 0;
        // A node with no children is a single leaf, including an empty one.
        if (node.children.size() == 0) {
            return 1;
        } else {
            cont = node.getNumberOfLeaves(node.getFirstChild());
            cont += node.getNumberOfLeaves(node.getMiddleChild());
            cont += node.getNumberOfLeaves(node.getLastChild());
        }
        return cont;
    }

    /**
     * Draws this strNode as a tree using a JTree.
     * @param name the tittle of the jframe containing the tree.
     * @return the JFrame containing the tree.
     */
    public JFrame drawTree(String name) {
        DefaultMutableTreeNode root = buildJTree(this, 0);
        JTree tree = new JTree(root);

        JFrame result = new JFrame(name);
        // Closing this window ends the whole JVM.
        result.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        JScrollPane pane = new JScrollPane(tree);
        result.getContentPane().add(pane);
        result.setSize(250, 250);
        result.setVisible(true);

        return result;
    }

    private DefaultMutableTreeNode buildJTree(StrNode node, int key) {
        String sep = node.separators == null? "": new StringBuilder("Separators:").append(node.separators.toString()).toString();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new StringBuilder().append(key).append("::").append(node.texts).append(sep).toString());
        DefaultMutableTreeNode dmtn;
        for(Integer childId: node.children.keySet()) {
            StrNode child = node.children.get(childId);
            dmtn = buildJTree(child, childId);
            root.add(dmtn);
        }

        return root;
    }

}
