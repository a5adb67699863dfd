package kd.fi.gl.report.assistbalance;

/**
 * The empty payload of the account tree's nodes: the tree keeps its data beside the nodes.
 */
public final class PlaceHolder {

    /**
     * Private, so no instance is made outside this class.
     */
    private PlaceHolder() {
    }
}
