// Stand-in for the finance base module's generic tree node (kd.fi.bd.util).
package kd.fi.bd.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A tree node with an id, its parent and children, and a payload of type V.
 */
public class BiTreeNode<K, V> {

    private final K id;
    private BiTreeNode<K, V> parent;
    private final List<BiTreeNode<K, V>> child = new ArrayList<>();

    private BiTreeNode(K id) {
        this.id = id;
    }

    /**
     * Builds the tree of the (id, parent id) pairs and returns its root: the node of the one
     * parent id that is no node's id (e.g. -999L above the top accounts). Children keep the order
     * of the pairs.
     *
     * @throws IllegalArgumentException when the pairs have more than one such parent id
     */
    public static <K, V> BiTreeNode<K, V> quickBuildTree(List<TreeNodeRelation<K>> relations, Class<V> payloadClass) {
        Map<K, BiTreeNode<K, V>> nodes = new LinkedHashMap<>();
        for (TreeNodeRelation<K> relation : relations) {
            nodes.put(relation.getId(), new BiTreeNode<>(relation.getId()));
        }
        BiTreeNode<K, V> root = null;
        for (TreeNodeRelation<K> relation : relations) {
            BiTreeNode<K, V> parent = nodes.get(relation.getParentId());
            if (parent == null) {
                if (root == null) {
                    root = new BiTreeNode<>(relation.getParentId());
                } else if (!root.id.equals(relation.getParentId())) {
                    throw new IllegalArgumentException("more than one root: " + root.id + ", " + relation.getParentId());
                }
                parent = root;
            }
            BiTreeNode<K, V> node = nodes.get(relation.getId());
            node.parent = parent;
            parent.child.add(node);
        }
        return root;
    }

    public K getId() {
        return id;
    }

    /** The parent's id, or null for the root. */
    public K getParentId() {
        return parent == null ? null : parent.id;
    }

    /** The parent, or null for the root. */
    public BiTreeNode<K, V> getParent() {
        return parent;
    }

    public List<BiTreeNode<K, V>> getChild() {
        return child;
    }

    /** Visits this node, then each child's subtree. */
    public void preTravel(Consumer<BiTreeNode<K, V>> visitor) {
        visitor.accept(this);
        for (BiTreeNode<K, V> node : child) {
            node.preTravel(visitor);
        }
    }

    /** Visits each child's subtree, then this node. */
    public void postTravel(Consumer<BiTreeNode<K, V>> visitor) {
        for (BiTreeNode<K, V> node : child) {
            node.postTravel(visitor);
        }
        visitor.accept(this);
    }

    /**
     * A node id and the id of its parent.
     */
    public static class TreeNodeRelation<K> {

        private final K id;
        private final K parentId;

        public TreeNodeRelation(K id, K parentId) {
            this.id = id;
            this.parentId = parentId;
        }

        public K getId() {
            return id;
        }

        public K getParentId() {
            return parentId;
        }
    }
}
