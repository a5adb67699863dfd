// Stand-in for the platform's tree node (kd.bos.entity.tree): a plain bean.
package kd.bos.entity.tree;

/**
 * A node of a report's left tree; {@code parentid} is null for a root.
 */
public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean isOpened;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * Whether the node is shown expanded.
     */
    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    @Override
    public String toString() {
        return id + " \"" + text + "\" (parent " + parentid + (isOpened ? ", open" : "") + ")";
    }
}
