// Stand-in for the platform's tree node.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {
    private String parentid;
    private String id;
    private String text;
    private String type;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() { }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public void setType(String type) { this.type = type; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public void setChildren(List<TreeNode> children) { this.children = children; }
}
