// Stand-in for the platform's tree: keeps its nodes; a person clicks or expands a node.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) { queryListeners.add(l); }
    public void addTreeNodeClickListener(TreeNodeClickListener l) { clickListeners.add(l); }
    public void deleteAllNodes() { nodes.clear(); }
    /**
     * setMulti, setRootVisible, expand and focusNode do nothing in this stub, while the platform's
     * tree applies each of them to the tree on the page. Only the node map, clickNode and
     * expandNode act here.
     */
    public void setMulti(boolean multi) { }
    public void setRootVisible(boolean visible) { }
    public void expand(String nodeId) { }
    public void focusNode(TreeNode node) { }
    public void addNode(TreeNode node) { nodes.put(node.getId(), node); }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode node : list) {
            addNode(node);
        }
    }

    public Map<String, TreeNode> getNodes() { return nodes; }

    public void clickNode(String nodeId) {
        for (TreeNodeClickListener l : clickListeners) {
            l.treeNodeClick(new TreeNodeEvent(this, String.valueOf(nodes.get(nodeId).getParentid()), nodeId));
        }
    }

    public void expandNode(String nodeId) {
        for (TreeNodeQueryListener l : queryListeners) {
            l.queryTreeNodeChildren(new TreeNodeEvent(this, nodes.get(nodeId).getParentid(), nodeId));
        }
    }
}
