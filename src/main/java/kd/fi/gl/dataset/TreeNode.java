package kd.fi.gl.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of an account or cash-flow-item tree: id, master id, parent id and link, and a bag of
 * properties.
 */
public class TreeNode {

    /**
     * The id may be null; getId then returns null.
     */
    private final Long id;
    private Long masterId;
    /**
     * Kept as a primitive, so "no parent" reads as 0, never null.
     */
    private long parentId;
    /**
     * May be null even when parentId is not 0.
     */
    private TreeNode parent;
    private final Map<String, Object> props = new HashMap<>();

    public TreeNode(Long id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    /** The parent's id; 0 for a root. */
    public long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        // A null parent is stored as 0, which marks a root.
        this.parentId = parentId == null ? 0L : parentId;
    }

    /** The parent node; null for a root or a parent outside the queried accounts. */
    public TreeNode getParent() {
        return parent;
    }

    public void setParent(TreeNode parent) {
        this.parent = parent;
    }

    public Object getPropValue(String key) {
        return props.get(key);
    }

    /**
     * Replaces any earlier value for the key. Null values are allowed.
     */
    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    @Override
    public String toString() {
        return "TreeNode[" + id + ", master " + masterId + ", parent " + parentId + ", " + props + "]";
    }
}
